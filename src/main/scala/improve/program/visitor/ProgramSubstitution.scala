/*
 * Substitutes the expression t for the name x throughout a program tree, handing every embedded
 * expression to the expression visitor tv and recursing on sub-programs. The three binding forms
 * rewrite their bound expression in every case but leave their body unchanged when substitution
 * there would be wrong. Any program form not matched raises VisitorException.
 */
package improve
package program
package visitor

import scalax.visitor._
import improve.implicits._

/**
 * Substitution visitor for programs
 */
class ProgramSubstitution(tv : SubstitutionVisitor[Expression, Expression],
                          afnv : FreeNamesVisitor[Program],
                          tfnv : FreeNamesVisitor[Expression]) extends SubstitutionVisitor[Program, Expression] {
  /**
   * The argument pair is read as (name to replace, replacement expression).
   */
  override def visit(e : Program, a : (String, Expression)) : Program = subst(a._1, a._2, e)

  def subst(x : String, t : Expression, a : Program) : Program = {
    a match {
      case Skip => Skip
      case SeqComp(l, r) => SeqComp(subst(x, t, l), subst(x, t, r))
      case If(b, c, d) => If(tv.visit(b, (x, t)), subst(x, t, c), subst(x, t, d))
      case While(y, i, b) => While(tv.visit(y, (x, t)).asInstanceOf[Identifier], i, subst(x, t, b))
      case Let(y, e, b) =>
        // If y equals x, x is shadowed inside the body; if y is free in t, substituting into the
        // body would capture it. In both cases the body is returned as is.
        if(x == y || tfnv.visit(t).contains(y)) {
          Let(y, tv.visit(e, (x, t)), b)
        } else {
          Let(y, tv.visit(e, (x, t)), subst(x, t, b))
        }
      case LetDeref(y, z, b) =>
        val nz = tv.visit(z, (x, t))
        if(x == y || tfnv.visit(t).contains(y)) {
          LetDeref(y, nz.asInstanceOf[Id], b)
        } else {
          LetDeref(y, nz.asInstanceOf[Id], subst(x, t, b))
        }
      case LetAlloc(y, e, b) =>
        if(x == y || tfnv.visit(t).contains(y)) {
          LetAlloc(y, tv.visit(e, (x, t)), b)
        } else {
          LetAlloc(y, tv.visit(e, (x, t)), subst(x, t, b))
        }
      case Assign(y, e) => Assign(tv.visit(y, (x, t)).asInstanceOf[Identifier], tv.visit(e, (x, t)))
      case _ => throw new VisitorException("Program " + a + " not supported")
    }
  }
}
