/*
 * Type-checks a program tree recursively and returns a rebuilt tree. Its expressions are typed by
 * tc and loop invariants by the assertion checker atc. Every command position must unfold, through
 * expandType and the type definitions in denv, to CmdType; an if condition must unfold to BoolType
 * and a while guard to a reference to BoolType. The binding forms open a scope on the variable
 * environment, bind the new name, check the body and close the scope. Type errors raise WrongType,
 * mostly with positional messages, and unsupported forms raise VisitorException.
 */
package improve
package program
package visitor

import scalax.visitor._
import scalax.exception.ScalaException
import funspec.ttype.{AssertionType, BoolType => AssertionBoolType}
import funspec.assertion.Assertion
import improve.ttype._
import improve.ttype.visitor.{TypeUnfolder => TyUnf}
import scalax.ttype.TypeDef
import scalax.util.Environment
import improve.implicits._
import improve.implicits.TypeImplicits._

/**
 * Type checking for programs that also type checks invariants, conditions and assertions
 */
class ProgramTypeChecker(tc : TypeChecker[Expression, ProgramType, Environment[String, TypeDef[ProgramType]]],
                         tyUnf : TyUnf,
                         asv : SubstitutionVisitor[Program, Expression], afnv : FreeNamesVisitor[Program],
                         atc : TypeChecker[Assertion, AssertionType, Environment[String, TypeDef[AssertionType]]])
  extends TypeChecker[Program, ProgramType, Environment[String, TypeDef[ProgramType]]] {

  override def visit(e : Program, a : (Environment[String, ProgramType],
                                       Environment[String, TypeDef[ProgramType]])) : Program =
    // The pair holds the variable typing environment and the type-definition environment, in that
    // order.
    typeCheck(a._1, a._2)(e)

  /**
   * expandType unfolds named type definitions with this unfolder, so comparisons below are made on
   * expanded types rather than on alias names.
   */
  override def getTypeExpander : TyUnf = tyUnf

  /**
   * The rebuilt node returned by whichever case matches is given the input node's source position,
   * so later errors point at the original code.
   */
  def typeCheck(e : Environment[String, ProgramType],
                denv : Environment[String, TypeDef[ProgramType]])(a : Program) : Program = {
    a match {
      case Skip => Skip
      case SeqComp(l, r) =>
        val nleft = typeCheck(e, denv)(l)
        val nright = typeCheck(e, denv)(r)
        // Both halves are checked before either type is tested, so an error inside the right half
        // is reported before a wrong type on the left.
        if(expandType(nleft.getType.get, denv) != CmdType)
          throw new WrongType(ScalaException.getPositionalMessage(nleft, nleft + " type must be " + CmdType))
        if(expandType(nright.getType.get, denv) != CmdType)
          throw new WrongType(ScalaException.getPositionalMessage(nright, nright + " type must be " + CmdType))
        SeqComp(nleft, nright)
      case If(b, c, d) =>
        val nt = tc.visit(b, (e, denv))
        if(expandType(nt.getType.get, denv) != BoolType)
          throw new WrongType(ScalaException.getPositionalMessage(nt, nt + " type must be " + BoolType))
        val nthen = typeCheck(e, denv)(c)
        if(expandType(nthen.getType.get, denv) != CmdType)
          throw new WrongType(ScalaException.getPositionalMessage(nthen, nthen + " type must be " + CmdType))
        val nelse = typeCheck(e, denv)(d)
        if(expandType(nelse.getType.get, denv) != CmdType)
          throw new WrongType(ScalaException.getPositionalMessage(nelse, nelse + " type must be " + CmdType))
        If(nt, nthen, nelse)
      case While(y, i, b) =>
        val ny = tc.visit(y, (e, denv))
        val yty : ProgramType = expandType(ny.getType.get, denv)
        yty match {
          // A guard typed ref(bool), or an alias that unfolds to it, passes; a guard of plain bool
          // type falls to the error case below.
          case RefType(t) if(expandType(t, denv) == BoolType) =>
            // The program environments are passed to the assertion checker by type ascription,
            // which relies on an implicit conversion in scope.
            val ni = atc.visit(i, (e : Environment[String, AssertionType],
                                  denv : Environment[String, TypeDef[AssertionType]]))
            if(atc.expandType(ni.getType.get,
                              denv : Environment[String, TypeDef[AssertionType]]) != AssertionBoolType)
              // Unlike the other checks, this message carries no source position.
              throw new WrongType(ni + " type must be " + AssertionBoolType)
            val np = typeCheck(e, denv)(b)
            if(expandType(np.getType.get, denv) != CmdType)
              throw new WrongType(ScalaException.getPositionalMessage(np, np + " type must be " + CmdType))
            While(ny.asInstanceOf[Identifier], ni, np)
          case _ =>
            throw new WrongType(ScalaException.getPositionalMessage(y,
              "expected " + RefType(BoolType) + " for " + y + " found " + yty))
        }
      case Let(x, t, b) =>
        val nt = tc.visit(t, (e, denv))
        // The binding lives only in the new scope, so it is visible to the body and no longer
        // visible once endScope runs.
        val ne = e.beginScope
        ne.assoc(x, nt.getType.get)
        val nb = typeCheck(ne, denv)(b)
        ne.endScope
        if(expandType(nb.getType.get, denv) != CmdType)
          throw new WrongType(ScalaException.getPositionalMessage(nb, nb + " type must be " + CmdType))
        Let(x, nt, nb)
      case LetDeref(x, y, b) =>
        val ny = tc.visit(y, (e, denv))
        val yty : ProgramType = expandType(ny.getType.get, denv)
        yty match {
          case RefType(it) =>
            val ne = e.beginScope
            // x gets the contents type of the reference; for y typed ref(int), x is bound to int.
            ne.assoc(x, it)
            val nb = typeCheck(ne, denv)(b)
            ne.endScope
            if(expandType(nb.getType.get, denv) != CmdType)
              throw new WrongType(ScalaException.getPositionalMessage(nb, nb + " type must be " + CmdType))
            LetDeref(x, ny.asInstanceOf[Id], nb)
          case _ =>
            throw new WrongType(ScalaException.getPositionalMessage(y, "expected ref(_) for " + y + " found " + yty))
        }
      case LetAlloc(x, t, b) =>
        val nt = tc.visit(t, (e, denv))
        val ne = e.beginScope
        // x is bound to a reference to the initializer's type; an int initializer gives x the type
        // ref(int).
        ne.assoc(x, RefType(nt.getType.get))
        val nb = typeCheck(ne, denv)(b)
        ne.endScope
        if(expandType(nb.getType.get, denv) != CmdType)
          throw new WrongType(ScalaException.getPositionalMessage(nb, nb + " type must be " + CmdType))
        LetAlloc(x, nt, nb)
      case Assign(y, t) =>
        val ny = tc.visit(y, (e, denv))
        val yty : ProgramType = expandType(ny.getType.get, denv)
        yty match {
          case RefType(it) =>
            val nt = tc.visit(t, (e, denv))
            val ntty = nt.getType.get
            // Both sides are unfolded before comparing, so a type alias and the type it names
            // count as equal.
            if(expandType(it, denv) != expandType(ntty, denv))
              throw new WrongType(ScalaException.getPositionalMessage(t,
                "expected " + it + " for " + t + " found " + ntty))
            Assign(ny.asInstanceOf[Identifier], nt)
          case _ =>
            throw new WrongType(ScalaException.getPositionalMessage(y, "expected ref(_) for " + y + " found " + yty))
        }
      case _ => throw new VisitorException("Program " + a + " not supported")
    }
  } setPos a.pos
}
