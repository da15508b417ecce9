/*
 * Type-checks an assertion tree by walking it recursively, handing embedded terms to the term
 * checker tc and rebuilding each node from its checked children. Type comparisons always use the
 * result of expandType or the unfolder tyUnf rather than the raw type, with denv supplying type
 * definitions unchanged throughout. Binders (Let, LetDeref, Recursor) open a scope on the variable
 * environment with beginScope, add their names, check the body, then call endScope. Mismatches
 * raise WrongType, arity mismatches WrongArgumentsNumber and unknown recursion variables
 * NameNotFound.
 */
package funspec.assertion.visitor

import funspec.assertion._
import funspec.implicits.AssertionImplicits._
import funspec.ttype.visitor.TypeUnfolder
import funspec.ttype._
import scalax.exception.ScalaException
import scalax.ttype.TypeDef
import scalax.util.Environment
import scalax.visitor._

/** The [[AssertionTypeChecker]]. Performs type checking for assertions. */
class AssertionTypeChecker(
  tc: TypeChecker[Term, AssertionType, Environment[String, TypeDef[AssertionType]]],
  tyUnf: TypeUnfolder,
  tyFn: TypeFreeNames[AssertionType],
  asv: SubstitutionVisitor[Assertion, Term],
  afnv: FreeNamesVisitor[Assertion]
) extends TypeChecker[Assertion, AssertionType, Environment[String, TypeDef[AssertionType]]] {

  /**
   * Unpacks the (variable environment, type-definition environment) pair into typeCheck's argument
   * order.
   */
  def visit(e: Assertion, a: (Environment[String, AssertionType], Environment[String, TypeDef[AssertionType]])): Assertion =
    typeCheck(a._1, a._2, e)

  def getTypeExpander(): TypeUnfolder = tyUnf

  /**
   * Every branch's result gets the original node's position through the trailing setPos, so later
   * error messages point at the source assertion.
   */
  def typeCheck(e: Environment[String, AssertionType], denv: Environment[String, TypeDef[AssertionType]], a: Assertion): Assertion = (a match {
    case b: BoolAssertion => b
    case If(t, then, eelse) =>
      // The condition is a term, not an assertion, so it goes through tc instead of a recursive
      // typeCheck.
      val nt = tc.visit(t, (e, denv))
      if (expandType(nt.getType.get, denv) != BoolType) {
        throw new WrongType(ScalaException.getPositionalMessage(nt, s"$nt type must be $BoolType"))
      }
      val nthen = typeCheck(e, denv, then)
      if (expandType(nthen.getType.get, denv) != BoolType) {
        throw new WrongType(ScalaException.getPositionalMessage(nthen, s"$nthen type must be $BoolType"))
      }
      val nelse = typeCheck(e, denv, eelse)
      if (expandType(nelse.getType.get, denv) != BoolType) {
        throw new WrongType(ScalaException.getPositionalMessage(nelse, s"$nelse type must be $BoolType"))
      }
      If(nt, nthen, nelse)
    case Let(x, t, b) =>
      val nt = tc.visit(t, (e, denv))
      val ne = e.beginScope()
      // x gets the checked term's type only inside the new scope, which is closed again once the
      // body is checked.
      ne.assoc(x, nt.getType.get)
      val nb = typeCheck(ne, denv, b)
      ne.endScope()
      if (expandType(nb.getType.get, denv) != BoolType) {
        throw new WrongType(ScalaException.getPositionalMessage(nb, s"$nb type must be $BoolType"))
      }
      Let(x, nt, nb)
    case LetDeref(x, y, b) =>
      val ny = tc.visit(y, (e, denv))
      // The dereferenced term must expand to a reference type, and x is bound to the inner type: y
      // of type ref(int) binds x as int.
      val it = expandType(ny.getType.get, denv) match {
        case RefType(t) => t
        case yty@_ => throw new WrongType(ScalaException.getPositionalMessage(y, s"expected ref(_) for $y found $yty"))
      }
      val ne = e.beginScope()
      ne.assoc(x, it)
      val nb = typeCheck(ne, denv, b)
      ne.endScope()
      if (expandType(nb.getType.get, denv) != BoolType) {
        throw new WrongType(ScalaException.getPositionalMessage(nb, s"$nb type must be $BoolType"))
      }
      LetDeref(x, ny.asInstanceOf[Id], nb)
    case Sep(l, r) =>
      val nl = typeCheck(e, denv, l)
      val nr = typeCheck(e, denv, r)

      if (expandType(nl.getType.get, denv) != BoolType) {
        throw new WrongType(ScalaException.getPositionalMessage(nl, s"$nl type must be $BoolType"))
      }
      if (expandType(nr.getType.get, denv) != BoolType) {
        throw new WrongType(ScalaException.getPositionalMessage(nr, s"$nr type must be $BoolType"))
      }

      Sep(nl, nr)
    case And(l, r) =>
      val nl = typeCheck(e, denv, l)
      val nr = typeCheck(e, denv, r)

      if (expandType(nl.getType.get, denv) != BoolType) {
        throw new WrongType(ScalaException.getPositionalMessage(nl, s"$nl type must be $BoolType"))
      }
      if (expandType(nr.getType.get, denv) != BoolType) {
        throw new WrongType(ScalaException.getPositionalMessage(nr, s"$nr type must be $BoolType"))
      }

      And(nl, nr)
    case Not(b) =>
      // The spatial test runs on the unchecked operand, so a spatial negation fails with a plain
      // Exception before any type error can be raised.
      if (b.isSpatial()) throw new Exception("Negations cannot be spatial")
      val nb = typeCheck(e, denv, b)
      if (expandType(nb.getType.get, denv) != BoolType) {
        throw new WrongType(ScalaException.getPositionalMessage(nb, s"$nb type must be $BoolType"))
      }
      Not(nb)
    case Emp => Emp
    case Relational(op, l, r) =>
      // Reuses the term checker by wrapping the comparison as a BinaryTerm expected to be bool
      // with the assertion's position, then unpacks the typed operands back into a Relational.
      tc.visit(BinaryTerm(op, l, r, Some(BoolType)).setPos(a.pos), (e, denv)) match {
        case BinaryTerm(op1, l1, r1, _) => Relational(op1, l1, r1)
      }
    case SpatAnd(l, r) =>
      val nl = typeCheck(e, denv, l)
      val nr = typeCheck(e, denv, r)

      if (expandType(nl.getType.get, denv) != BoolType) {
        throw new WrongType(ScalaException.getPositionalMessage(nl, s"$nl type must be $BoolType"))
      }
      if (expandType(nr.getType.get, denv) != BoolType) {
        throw new WrongType(ScalaException.getPositionalMessage(nr, s"$nr type must be $BoolType"))
      }

      SpatAnd(nl, nr)

    //HOT assertions
    case SepBag(bag) =>
      // All elements are checked before any is tested, and the first non-bool element found
      // throws.
      val typedBag = bag.map(x => typeCheck(e, denv, x))
      typedBag.foreach(x =>
        if (expandType(x.getType.get, denv) != BoolType) {
          throw new WrongType(ScalaException.getPositionalMessage(x, s"$x type must be $BoolType"))
        })

      // Rebuilds the result as an immutable Bag from the checked elements.
      SepBag(collection.immutable.Bag() ++ typedBag)
    case AndSet(set) =>
      val typedSet = set.map(x => typeCheck(e, denv, x))
      typedSet.foreach(x =>
        if (expandType(x.getType.get, denv) != BoolType) {
          throw new WrongType(s"$x type must be bool")
        })

      AndSet(typedSet)
    case SpatAndSet(set) =>
      val typedSet = set.map(x => typeCheck(e, denv, x))
      typedSet.foreach(x =>
        if (expandType(x.getType.get, denv) != BoolType) {
          throw new WrongType(ScalaException.getPositionalMessage(x, s"$x type must be $BoolType"))
        })

      SpatAndSet(typedSet)
    //END HOT assertions

    case RecApp(b, l) =>
      val nb = typeCheck(e, denv, b)
      // The callee must expand to a function type; its parameter count is checked before the
      // arguments are typed, so two parameters and one argument throw "expected 2 arguments found
      // 1".
      val bft = expandType(nb.getType.get, denv) match {
        case f@FunType(_, _) => f
        case _ => throw new WrongType(ScalaException.getPositionalMessage(nb, s"$nb type must be a function type"))
      }

      if (bft.ps.size != l.size) {
        throw new WrongArgumentsNumber(s"expected ${bft.ps.size} ${if (bft.ps.size == 1) "argument" else "arguments"} found ${l.size}")
      }

      val nl = l.map(x => tc.visit(x, (e, denv)))
      (bft.ps zip nl).foreach(x => expandType(x._2.getType.get, denv) match {
        case x._1 =>
        case x2ty@_ => throw new WrongType(ScalaException.getPositionalMessage(x._2, s"expected ${x._1} found $x2ty for ${x._2}"))
      })

      // A recursive application is only an assertion if the function returns bool.
      if (expandType(bft.ret, denv) != BoolType) {
        throw new WrongType(ScalaException.getPositionalMessage(b, s"expected $BoolType for return found ${bft.ret}"))
      }
      RecApp(nb, nl)
    case RecursionVariable(rv, spat, _) =>
      // The type found for rv is stored in the rebuilt node as Some(type).
      e.find(rv) match {
        case None => throw new NameNotFound(rv, ScalaException.getPositionalMessage(a, s"Unknown name $rv"))
        case s@Some(_) => RecursionVariable(rv, spat, s)
      }
    case Recursor(rv, l, b, _) =>
      val ne = e.beginScope()
      // Parameters are bound with their unfolded types, and rv is bound to a function from those
      // types to bool in the same scope, so the body can apply rv recursively.
      l.foreach(x => ne.assoc(x._1, tyUnf.visit(x._2, denv)))
      val ft = FunType(l.map(x => tyUnf.visit(x._2, denv)), BoolType)

      ne.assoc(rv, ft)

      val nb = typeCheck(ne, denv, b)
      ne.endScope()

      val bt = expandType(nb.getType.get, denv)
      if (bt != BoolType) {
        throw new WrongType(ScalaException.getPositionalMessage(nb, s"expected body of $BoolType found $bt"))
      }

      // The stored parameter list holds the unfolded types and the computed function type, and the
      // substitution and free-name visitors are handed to the node's second parameter list.
      Recursor(rv, l.map(x => (x._1, tyUnf.visit(x._2, denv))), nb, Some(ft))(asv, afnv)
    // Pattern assertions, like BoolAssertion and Emp, are returned as they are, with no type
    // checking.
    case p: PatternAssertion => p
    // Any other assertion kind is rejected with a VisitorException.
    case other: AbstractAssertion => throw new VisitorException(s"Assertion $other not supported")
  }).setPos(a.pos)
}
