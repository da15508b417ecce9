package funspec.assertion

import scala.collection.immutable.Bag
import funspec.ttype._
import funspec.lts.Simulation
import funspec.printer.PrettyPrinter
import funspec.implicits.AssertionImplicits._
import scalax.ttype.{Typed, TypeDef}
import scalax.visitor.{TypeChecker, TypeFreeNames}
import scalax.util.{SeqEnvironment, SeqEnv, Environment, Variable, IndexedVariable, Pattern}

/**
  * Assertion data type.
  * An assertion is a typed construct that can be checked for implication
  * and equality against another assertion.
  */
sealed trait Assertion
  extends Typed[AssertionType] with scala.util.parsing.input.Positional {
  /**
    * Whether an assertion is spatial
    */
  def isSpatial(): Boolean

  /**
    * Implication check (partial) between assertions.
    * @see funspec.lts.Simulation.impliesImp
    */
  final def ==>(b: Assertion)(implicit sim: Simulation): Boolean = {
    sim.impliesImp(this, b)
  }

  /**
    * Equality check (partial) between assertions.
    * @see funspec.lts.Simulation.impliesImp
    */
  final def ===(b: Assertion)(implicit sim: Simulation): Boolean = {
    (this ==> b) && (b ==> this)
  }

  /**
   * Used when exceptions interpolate an assertion, so printing must not fail on the node being
   * reported.
   */
  override def toString(): String = PrettyPrinter.asString(this)
}

/**
  * Abstract assertion class.
  * This class is abstract with respect to typing: an abstract assertion can be typed or not.
  */
abstract class AbstractAssertion(
    val ttype : Option[AssertionType]
) extends Assertion {
  /**
   * Untyped means ttype is None. Subclasses add their children's typedness on top of this.
   */
  def isTyped(): Boolean = ttype != None
  def getType(): Option[AssertionType] = ttype
}

/**
  * Boolean literal data type
  * @param b a Boolean value
  */
case class BoolAssertion(b: Boolean) extends AbstractAssertion(Some(BoolType)) {
  def isSpatial() = false
}

/**
  * Conditional data type
  * @param t condition under evaluation
  * @param then assertion returned if condition evaluates to true
  * @param eelse assertion returned if condition evaluates to false
  */
case class If(t: Term, then: Assertion, eelse: Assertion) extends AbstractAssertion(Some(BoolType)) {
  /**
   * Typed only when the node and every child are typed. The other composites follow the same rule.
   */
  override def isTyped() = super.isTyped && t.isTyped && then.isTyped && eelse.isTyped
  /**
   * Only the branches decide spatiality; the condition term never does.
   */
  def isSpatial() = then.isSpatial || eelse.isSpatial
}

/**
  * Representation of a a let assertion data type.
  * @param x identifier
  * @param t term to which the identifier is bound
  * @param a assertion under evaluation
  */
case class Let(x: String, t: Term, a: Assertion) extends AbstractAssertion(Some(BoolType)) {
  override def isTyped() = super.isTyped && t.isTyped && a.isTyped
  def isSpatial() = a.isSpatial
}

/**
  * Representation of a a let-dereference assertion data type.
  * @param x identifier
  * @param y identifier to dereference
  * @param a assertion under evaluation
  */
case class LetDeref(x: String, y: Identifier, a: Assertion) extends AbstractAssertion(Some(BoolType)) {
  override def isTyped() = super.isTyped && y.isTyped && a.isTyped
  /**
   * A dereference makes the assertion spatial whatever the body is.
   */
  def isSpatial() = true
}

/**
  * Separation logic data type.
  * Binary separating conjunction ''and''.
  * @param left left-hand side assertion
  * @param right right-hand side assertion
  */
case class Sep(left: Assertion, right: Assertion) extends AbstractAssertion(Some(BoolType)) {
  override def isTyped() = super.isTyped && left.isTyped && right.isTyped
  def isSpatial() = left.isSpatial || right.isSpatial
}

/**
  * Separation logic data type.
  * Bag of separating conjunctions.
  * @param bag the bag containing assertions under separating conjunctions
  */
case class SepBag(bag: Bag[Assertion]) extends AbstractAssertion(Some(BoolType)) {
  override def isTyped() = super.isTyped && bag.forall(_.isTyped)
  def isSpatial() = bag.exists(_.isSpatial)
}

/**
  * Binary logical conjunction type.
  * @param left left-hand side assertion.
  * @param right right-hand side assertion.
  */
case class And(left: Assertion, right: Assertion) extends AbstractAssertion(Some(BoolType)) {
  override def isTyped() = super.isTyped && left.isTyped && right.isTyped
  def isSpatial() = left.isSpatial || right.isSpatial
}

/**
  * Set logical conjunction type.
  * @param set the set containing assertions under conjunction
  */
case class AndSet(set: Set[Assertion]) extends AbstractAssertion(Some(BoolType)) {
  override def isTyped() = super.isTyped && set.forall(_.isTyped)
  def isSpatial() = set.exists(_.isSpatial)
}

/**
  * Binary spatial conjunction type.
  * @param left left-hand side assertion.
  * @param right right-hand side assertion.
  */
case class SpatAnd(left: Assertion, right: Assertion) extends AbstractAssertion(Some(BoolType)) {
  override def isTyped() = super.isTyped && left.isTyped && right.isTyped
  def isSpatial() = left.isSpatial || right.isSpatial
}

/**
  * Set spatial conjunction type.
  * @param set the set containing assertions under spatial conjunction.
  */
case class SpatAndSet(set: Set[Assertion]) extends AbstractAssertion(Some(BoolType)) {
  override def isTyped() = super.isTyped && set.forall(_.isTyped)
  def isSpatial() = set.exists(_.isSpatial)
}

/**
  * Logical negation type.
  * @param a the assertion to be negated.
  */
case class Not(a: Assertion) extends AbstractAssertion(Some(BoolType)) {
  override def isTyped() = super.isTyped && a.isTyped
  def isSpatial() = a.isSpatial
}

/**
  * Empty memory assertion (spatial).
  */
case object Emp extends AbstractAssertion(Some(BoolType)) {
  /**
   * Always spatial, even though it constrains no cell.
   */
  def isSpatial() = true
}

/**
  * Binary relational assertion type
  * @param op a string representing the binary operator
  * @param left the left-hand side term
  * @param right the right-hand side term
  */
case class Relational(op: String, left: Term, right: Term) extends AbstractAssertion(Some(BoolType)) {
  override def isTyped() = super.isTyped && left.isTyped && right.isTyped
  def isSpatial() = false
}

/**
  * Recursor assertion.
  * @param rv the name of the assertion variable.
  * @param l list of parmeters of the recursor.
  * @param a the assertion body
  */
case class Recursor(rv: String, l: List[(String, AssertionType)], a: Assertion, override val ttype : Option[AssertionType])(
  implicit sv: scalax.visitor.SubstitutionVisitor[Assertion, Term],
           fnv: scalax.visitor.FreeNamesVisitor[Assertion]) extends AbstractAssertion(ttype) {
  override def isTyped() = super.isTyped && a.isTyped
  def isSpatial() = a.isSpatial

  /**
   * Parameters are substituted pairwise with the arguments, in order. zip truncates: surplus
   * arguments are dropped, and parameters without an argument stay unsubstituted. The result is
   * then unfolded once, so the body's references to rv become the recursor itself.
   */
  def apply(args: Term*): Assertion = {
    var updt = a
    l.map(_._1).zip(args).foreach(y => {
      updt = sv.visit(updt, y) 
    })
    Recursor.unfold(this, updt)
  }
}

/**
  * Recursor companion object.
  */
object Recursor {

  /**
    * Unfolds a recursor (1 level)
    * @param a the assertion on which the recursor is unfolded.
    */
  def unfold(rec: Recursor, a: Assertion)(
    implicit sv: scalax.visitor.SubstitutionVisitor[Assertion, Term],
             fnv: scalax.visitor.FreeNamesVisitor[Assertion]
  ): Assertion =
    a match {
      case b: BoolAssertion => b
      case If(b, a1, a2)=> If(b, unfold(rec, a1), unfold(rec, a2))
      // Unfolding stops at this binder when y shadows the recursion variable, or when y is free in
      // the recursor. In the second case, pasting rec under the binder would capture rec's own
      // free y.
      case Let(y, t, a)=> if ((rec.rv != y) && !fnv.visit(rec).contains(y)) Let(y, t, unfold(rec, a)) else Let(y,t,a)
      case LetDeref(y, z, a)=> if ((rec.rv != y) && !fnv.visit(rec).contains(y)) LetDeref(y, z, unfold(rec, a)) else LetDeref(y,z,a)
      case Sep(l,r) => Sep(unfold(rec, l), unfold(rec,r))
      case And(l,r) => And(unfold(rec, l), unfold(rec,r))
      case SpatAnd(l,r) => SpatAnd(unfold(rec, l), unfold(rec,r))
      case SepBag(bag) => SepBag(Bag[Assertion]() ++ bag.map(unfold(rec, _)))
      // Set.map merges elements that become equal after unfolding, so the result can have fewer
      // members than the input.
      case AndSet(set) => AndSet(set.map(unfold(rec, _)))
      case SpatAndSet(set) => SpatAndSet(set.map(unfold(rec, _)))
      case Not(b) => Not(unfold(rec, b))
      case Emp => Emp
      // A relational assertion holds only terms, so there is nothing to unfold.
      case c @ Relational(_,_,_) => c
      // The argument terms contain no recursion variable, so only the body is unfolded.
      case RecApp(b, l) => RecApp(unfold(rec, b), l)
      // Only this occurrence is replaced, and by the recursor, not by its body, so each call
      // unfolds exactly one level.
      case RecursionVariable(b, _, _) if b == rec.rv => rec
      case b @ RecursionVariable(_, _, _) => b
      // A nested recursor is descended into only if it neither reuses rv as its own name nor as a
      // parameter. Either would shadow rec.rv inside it.
      case r @ Recursor(rv1, l, a, ttype) if rv1 != rec.rv && !l.exists(_._1 == rec.rv) =>
        Recursor(rv1, l, unfold(rec, a), ttype)
      case r @ Recursor(_, _, _, _) => r
      case p @ PatternAssertion(_, _) => p
      // TypeDefAss, LetRecAss and IndexedRecursionVariable reach this case, so unfold throws on
      // them.
      case a: AbstractAssertion => throw new Exception(s"Assertion $a not supported")
    }
}

/**
  * Recursor application (used for application of an assertion recursor to terms)
  * @param a assertion body.
  * @param l list of terms to be applied.
  */
case class RecApp(a: Assertion, l: List[Term]) extends AbstractAssertion(Some(BoolType)) {
  override def isTyped() = super.isTyped && a.isTyped
  def isSpatial() = a.isSpatial
}

/**
  * Recursion variable data type.
  * @param rv variable name
  * @param isSpat whether the assertion is spatial or not.
  */
case class RecursionVariable(rv: String, isSpat: Option[Boolean], 
override val ttype: Option[AssertionType]) extends AbstractAssertion(ttype)  with Variable {
  def getName() = rv
  def isValue() = false
  /**
   * Throws NoSuchElementException when isSpat is None, and so does isSpatial of any composite that
   * reaches this variable.
   */
  def isSpatial(): Boolean = isSpat.get
}

case class IndexedRecursionVariable(
                                   rv: String, 
                                   isSpat: Option[Boolean], 
                                   idx: Int, 
                                   override val ttype: Option[AssertionType]) extends AbstractAssertion(ttype)
                                                                    with IndexedVariable {
  def getName() = rv
  def getIdx() = idx
  def isValue() = false
  /**
   * Throws NoSuchElementException when isSpat is None.
   */
  def isSpatial(): Boolean = isSpat.get
}

/**
  * Assertion pattern data type.
  */
case class PatternAssertion(name: String, override val ttype : Option[AssertionType]) 
extends AbstractAssertion(ttype) with Pattern {
  def getName() = name
  def isValue(): Boolean = {
    throw new Exception("a pattern does not have this component defined")
  }
  /**
    * Whether an assertion is spatial
    */
  def isSpatial(): Boolean = {
    // Any composite's isSpatial that reaches a pattern throws. The || and exists checks
    // short-circuit, so And(Emp, p).isSpatial returns true without touching p, while And(p, Emp)
    // throws.
    throw new Exception("a pattern does not have this component defined")
  }
}

case class TypeDefAss(tydef: TypeDef[AssertionType], a: Assertion, override val ttype : Option[AssertionType]) extends AbstractAssertion(ttype) {
  override def isTyped() = super.isTyped && a.isTyped
  def isSpatial() = a.isSpatial
} 

/**
  * A letrec assertion.
  * @param x the name of the recursor.
  * @param ps the list of parameters (along with their assertion type)
  * @param a the recursor body.
  * @param b the assertion in which the recursor is defined.
  */
case class LetRecAss(x: String, ps:List[(String,AssertionType)], a: Assertion, b: Assertion) 
extends AbstractAssertion(Some(BoolType)) {
  override def isTyped() = super.isTyped && a.isTyped && b.isTyped
  def isSpatial() = b.isSpatial
}

/**
 * A plain positioned record, not an Assertion. It is checked through LetRecDef and cannot appear
 * inside an assertion tree.
 */
case class LetRecDef(name: String, ps: List[(String, AssertionType)], a: Assertion) 
extends scala.util.parsing.input.Positional

object LetRecDef {

  /**
    * Type-checks a letrec definition.
    * @param env the type environment.
    * @param defEnv the type definition environment.
    * @param pEnv the sequence of letrec definitions already in scope.
    * @param letRecDef the letrec definition to type-check.
    */
  def checkLetRecDef(env: Environment[String, AssertionType],
                   defEnv: Environment[String, scalax.ttype.TypeDef[AssertionType]],
                   pEnv: Seq[LetRecDef],
                   letRecDef: LetRecDef)(
    implicit ftyn: TypeFreeNames[AssertionType],
    typeChecker: TypeChecker[Assertion, AssertionType, 
      Environment[String, scalax.ttype.TypeDef[AssertionType]]]
  ): Unit = checkLetRecDefs(env, defEnv, pEnv, letRecDef)

  /**
    * Type-checks a list of mutually recursive definitions.
    * @param env the type environment.
    * @param defEnv the type definition environment.
    * @param pEnv the sequence of letrec definitions already in scope.
    * @param l list of letrec definitions.
    */
  def checkLetRecDefs(env: Environment[String, AssertionType],
                   defEnv: Environment[String, scalax.ttype.TypeDef[AssertionType]],
                   pEnv: Seq[LetRecDef],
                   l: LetRecDef*)(
    implicit ftyn: TypeFreeNames[AssertionType],
    typeChecker: TypeChecker[Assertion, AssertionType, 
      Environment[String, scalax.ttype.TypeDef[AssertionType]]]
  ): Unit = {
    // We create an initial environment with the recursors in pEnv assigned to their types
    var letRecEnv = env.beginScope
    // Each definition in pEnv is bound to a function from its parameter types to BoolType. A new
    // scope is opened after each one, so a later definition with the same name shadows an earlier
    // one.
    pEnv.foreach(letRecDef => {
      val funType = FunType(letRecDef.ps.map(_._2), BoolType)
      letRecEnv.assoc(letRecDef.name, funType)
      letRecEnv = letRecEnv.beginScope
    })
    checkLetRecDefsAux(letRecEnv, defEnv, l:_*)
  }

  /**
    * Auxiliary type-checking procedure for mutually recursively defined assertions.
    * @param env the type environment.
    * @param defEnv the type definition environment.
    * @param l list of letrec definitions.
    */
  protected def checkLetRecDefsAux(env: Environment[String, AssertionType],
                   defEnv: Environment[String, scalax.ttype.TypeDef[AssertionType]],
                   l: LetRecDef*)(
    implicit ftyn: TypeFreeNames[AssertionType],
    typeChecker: TypeChecker[Assertion, AssertionType, 
      Environment[String, scalax.ttype.TypeDef[AssertionType]]]
  ): Unit = {
    // An empty list checks nothing and returns.
    if (l.nonEmpty) {
      val x = l.head
      val xs = l.tail
      val localEnv = env.beginScope
      val funType = FunType(x.ps.map(_._2), BoolType)
      localEnv.assoc(x.name, funType)
      // The lambda always returns true, so every parameter is bound in localEnv and its type is
      // checked against defEnv. A bad type throws from checkType before the body is visited.
      x.ps.forall(e => {
        localEnv.assoc(e)
        TypeDef.checkType(defEnv, e._2)
        true
      })
      typeChecker.visit(x.a, (localEnv,defEnv))
      // Ending the scope drops the parameters and x's body-local binding. x is then rebound in a
      // fresh scope so the later definitions can call it. The endScope.get cannot be empty here
      // because localEnv was opened just above. A definition's body therefore sees itself and the
      // earlier ones, but not later ones unless env already held them.
      val previousEnv = localEnv.endScope.get.beginScope
      previousEnv.assoc(x.name, funType)
      checkLetRecDefsAux(previousEnv, defEnv, xs:_*)
    }
  }

}

/**
  * Assertion companion object: hashing utilities.
  */
object Assertion {

  /**
   * Each constructor mixes in a distinct tag, so nodes of different kinds with equal children
   * rarely collide. String.hashCode is fixed by the Java platform, so these values are the same on
   * every run.
   */
  lazy val RECORD_HASH = "record".hashCode
  lazy val PROJECTION_HASH = "projection".hashCode
  lazy val BINARY_HASH = "binary".hashCode
  lazy val UNARY_HASH = "unary".hashCode
  lazy val ID_HASH = "id".hashCode
  lazy val IDX_ID_HASH = "idxid".hashCode
  lazy val BOOL_HASH = "bool".hashCode
  lazy val IF_HASH = "if".hashCode
  lazy val LET_HASH = "let".hashCode
  lazy val LET_DEREF_HASH = "letderef".hashCode
  lazy val SEP_HASH = "sep".hashCode
  lazy val AND_HASH = "and".hashCode
  lazy val SPAT_AND_HASH = "spatand".hashCode
  lazy val NOT_HASH = "not".hashCode
  lazy val EMP_HASH = "emp".hashCode
  lazy val COND_HASH = "cond".hashCode
  lazy val REC_APP_HASH = "recapp".hashCode
  lazy val REC_VAR_HASH = "recvar".hashCode
  lazy val IDX_REC_VAR_HASH = "idxrecvar".hashCode
  lazy val RECURSOR_HASH = "recursor".hashCode

  /**
   * Every free variable of a is bound in a fresh environment to its declared type, and the
   * converted assertion is read back from abc. getType.get throws if a free variable carries no
   * type.
   */
  protected def convertToBruijn(a: Assertion): Assertion = {
    val env: SeqEnvironment[AssertionType] = SeqEnv[AssertionType]()
    val fids = afvv.visit(a)
    fids.foreach(x => env.assoc(x.getName, x.getType.get))
    val nenv = env.beginScope
    abc.visit(Seq(a), nenv)(0)
  } 

  def hash(a: Assertion): Int = hashIt(convertToBruijn(a), Set.empty[String])

  /**
   * Free names of the converted assertion are excluded, so assertions that differ only in which
   * free names they use hash alike. Types are still mixed in.
   */
  def hashIgnoreFN(a: Assertion): Int = {
    val na = convertToBruijn(a)
    hashIt(na, afnv.visit(na))
  }

  /**
   * Standard 17/31 mixing in wrapping Int arithmetic. The order of the pair matters, so (a, b) and
   * (b, a) usually hash differently.
   */
  def hash(pair: (Assertion, Assertion)): Int = {
    var res = 17 
    res = 31 * res + hash(pair._1)
    res = 31 * res + hash(pair._2)
    res
  }

  def hashIgnoreFN(pair: (Assertion, Assertion)): Int = {
    var res = 17 
    res = 31 * res + hashIgnoreFN(pair._1)
    res = 31 * res + hashIgnoreFN(pair._2)
    res
  }

  protected def hashIt(t: Term, ignore: Set[String]): Int = {
    var result = 17
    t match {
      case Record(l, ty) => 
        result = 31 * result + RECORD_HASH
        for ((label, t) <- l) {
          result = 31 * result + label.hashCode 
          result = 31 * result + hashIt(t, ignore)
        }
        result = 31 * result + ty.hashCode
      case Projection(r, l, ty) =>
        result = 31 * result + PROJECTION_HASH
        result = 31 * result + hashIt(r, ignore)
        result = 31 * result + l.hashCode
        result = 31 * result + ty.hashCode
      case BinaryTerm(op, l, r, ty) =>
        result = 31 * result + BINARY_HASH
        result = 31 * result + op.hashCode
        result = 31 * result + hashIt(l, ignore)
        result = 31 * result + hashIt(r, ignore)
        result = 31 * result + ty.hashCode
      case UnaryTerm(op, t, ty) =>
        result = 31 * result + UNARY_HASH
        result = 31 * result + op.hashCode
        result = 31 * result + hashIt(t, ignore)
        result = 31 * result + ty.hashCode
      case Id(idName,ty) => 
        result = 31 * result + ID_HASH
        // The name is skipped when bound by an enclosing let or recursor, but the type always
        // counts.
        if (!ignore.contains(idName)) {
          result = 31 * result + idName.hashCode
        }
        result = 31 * result + ty.hashCode
      case IdIdx(idName,idx,ty) => 
        result = 31 * result + IDX_ID_HASH
        // For a bound indexed identifier, both the name and the index are skipped.
        if (!ignore.contains(idName)) {
          result = 31 * result + idName.hashCode
          result = 31 * result + idx.hashCode
        }
        result = 31 * result + ty.hashCode
      case v: Value => 
        result = 31 * result + v.hashCode
      case Fold(ty, t, tty) => 
        result = 31 * result + "fold".hashCode
        result = 31 * result + ty.hashCode 
        result = 31 * result + hashIt(t, ignore)
        result = 31 * result + tty.hashCode
      case Unfold(ty, t, tty) => 
        result = 31 * result + "unfold".hashCode
        result = 31 * result + ty.hashCode 
        result = 31 * result + hashIt(t, ignore)
        result = 31 * result + tty.hashCode
      case _: AbstractTerm => throw new Exception(s"Term $t not supported")
    }
    result
  }

  protected def hashIt(a: Assertion, ignore: Set[String]): Int = {
    var result = 17
    a match {
      case BoolAssertion(b) => 
        result = 31 * result + BOOL_HASH
        result = 31 * result + b.hashCode
      case If(c, thenA, elseA) =>
        result = 31 * result + IF_HASH
        result = 31 * result + hashIt(c, ignore)
        result = 31 * result + hashIt(thenA, ignore)
        result = 31 * result + hashIt(elseA, ignore)
      case Let(y, u, in) =>
        // y is bound only in the body, so u is hashed with the outer ignore set and the body with
        // y added. Renaming the let-bound variable alone leaves the hash unchanged.
        result = 31 * result + LET_HASH
        result = 31 * result + hashIt(u, ignore)
        result = 31 * result + hashIt(in, ignore + y)
      case LetDeref(y, z, in) =>
        result = 31 * result + LET_DEREF_HASH
        result = 31 * result + hashIt(z, ignore)
        result = 31 * result + hashIt(in, ignore + y)
      case Sep(l,r)=>
        result = 31 * result + SEP_HASH
        result = 31 * result + hashIt(l, ignore)
        result = 31 * result + hashIt(r, ignore)
      case And(l,r)=>
        result = 31 * result + AND_HASH
        result = 31 * result + hashIt(l, ignore)
        result = 31 * result + hashIt(r, ignore)
      case SpatAnd(l,r) =>
        result = 31 * result + SPAT_AND_HASH
        result = 31 * result + hashIt(l, ignore)
        result = 31 * result + hashIt(r, ignore)
      case Not(b) =>
        result = 31 * result + NOT_HASH
        result = 31 * result + hashIt(b, ignore)
      case Emp =>
        result = 31 * result + EMP_HASH
      case Relational(op, l, r) => 
        result = 31 * result + op.hashCode
        result = 31 * result + hashIt(l, ignore)
        result = 31 * result + hashIt(r, ignore)
      case RecApp(b, l) => 
        result = 31 * result + REC_APP_HASH
        result = 31 * result + hashIt(b, ignore)
        l.foreach(t => {
          result = 31 * result + hashIt(t, ignore)
        })
      case RecursionVariable(rv, isSpat, ty) => 
        result = 31 * result + REC_VAR_HASH
        if (!ignore.contains(rv)) {
          result = 31 * result + rv.hashCode
        }
        result = 31 * result + isSpat.hashCode
        result = 31 * result + ty.hashCode
      case IndexedRecursionVariable(rv, isSpat, idx, ty) => 
        result = 31 * result + IDX_REC_VAR_HASH
        if (!ignore.contains(rv)) {
          result = 31 * result + rv.hashCode
        }
        result = 31 * result + isSpat.hashCode
        if (!ignore.contains(rv)) {
          result = 31 * result + idx
        }
        result = 31 * result + ty.hashCode
      case Recursor(rv, l, b, ty) =>
        result = 31 * result + RECURSOR_HASH
        // The recursion variable and all parameter names are bound in the body, so their names do
        // not affect the hash. Only the body and the recursor's own type are mixed in.
        result = 31 * result + hashIt(b, ignore + rv ++ l.map(_._1))
        result = 31 * result + ty.hashCode
      case PatternAssertion(name, ty) =>
        result = 31 * result + "pattern".hashCode
        if (!ignore.contains(name)) {
          result = 31 * result + name.hashCode
        }
        result = 31 * result + ty.hashCode
      // SepBag, AndSet, SpatAndSet, TypeDefAss and LetRecAss fall through to here, so hash and
      // hashIgnoreFN throw on them.
      case _: AbstractAssertion => throw new Exception(s"Assertion $a not supported")
    }
    result
  }

}
