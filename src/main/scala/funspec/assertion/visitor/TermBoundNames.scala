/*
 * Collects bound names by unioning the results from a term's subterms.
 */
package funspec.assertion.visitor

import scalax.visitor._

import funspec.assertion._

class TermBoundNames extends BoundNamesVisitor[Term] {

  def visit(e: Term, a: Unit = ()): Set[String] = e match {
    case Record(l, _) => l.foldLeft(Set.empty[String])((acc, x) => acc ++ visit(x._2))
    case Projection(r, label, ty) => visit(r)
    case BinaryTerm(op, left, right, ty) => visit(left) ++ visit(right)
    case UnaryTerm(op, t, ty) => visit(t)
    // Every supported leaf adds an empty set, so supported terms always yield an empty set.
    case _: Identifier => Set.empty[String]
    case _: Value => Set.empty[String]
    case Fold(ty, e1, tyy) => visit(e1)
    case Unfold(ty, e1, tyy) => visit(e1)
    // Any other AbstractTerm form fails with VisitorException.
    case t: AbstractTerm => throw VisitorException(s"Term $t not supported")
  }

}
