/*
 * Collects the names free in a constraint by recursing through the connectives and handing each
 * term to tv. Only a let removes a name, and any unhandled constraint kind throws.
 */
package funspec.constraint
package visitor

import funspec.assertion.Term
import scalax.visitor.{FreeNamesVisitor, VisitorException}

class ConstraintFreeNames(tv: FreeNamesVisitor[Term]) extends FreeNamesVisitor[Constraint] {
  def visit(e: Constraint, a: Unit = ()): Set[String] = e match {
    case BoolConstraint(_) => Set()
    case ConstraintAnd(l, r) => visit(l) ++ visit(r)
    case ConstraintOr(l, r) => visit(l) ++ visit(r)
    case ConstraintAndSet(s) => s.flatMap(c => visit(c))
    case ConstraintOrSet(s) => s.flatMap(c => visit(c))
    case ConstraintNot(c) => visit(c)
    case ConstraintIf(c, t, f) => visit(c) ++ visit(t) ++ visit(f)
    // x is bound in the body only.
    case ConstraintLet(x, t, in) => tv.visit(t) ++ (visit(in) - x)
    // Distinct and eqs contribute the free names of every listed term.
    case ConstraintDistinct(l) => l.flatMap(i => tv.visit(i)).toSet
    case ConstraintEqs(s) => s.flatMap(i => tv.visit(i))
    case ConstraintRelational(_, l, r) => tv.visit(l) ++ tv.visit(r)
    case c: AbstractConstraint => throw VisitorException(s"Constraint $c not supported")
  }
}
