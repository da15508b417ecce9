/*
 * Collects a transition's free names by asking a term visitor for each cell's location and
 * contents and uniting them over spatial compositions; EmpTrans and Tau add none, other kinds
 * throw.
 */
package funspec.transition
package visitor

import funspec.assertion.Term
import scalax.visitor.{FreeNamesVisitor, VisitorException}

class TransitionFreeNames(tv: FreeNamesVisitor[Term]) extends FreeNamesVisitor[Transition] {
  def visit(e: Transition, a: Unit = ()): Set[String] = e match {
    case EmpTrans | Tau => Set()
    case PointsTo(l, r) => tv.visit(l) ++ tv.visit(r)
    case SpatTrans(l, r) => visit(l) ++ visit(r)
    case SpatTransSet(s) => s.flatMap(x => visit(x))
    case _ => throw VisitorException(s"Transition $e not supported")
  }
}
