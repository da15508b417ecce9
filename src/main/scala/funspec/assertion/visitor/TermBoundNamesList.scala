/*
 * Collects bound names from a Term tree by recursing into compound terms and concatenating their
 * lists, with identifiers and values adding none and unmatched AbstractTerm kinds rejected.
 */
package funspec.assertion.visitor

import scalax.visitor._

import funspec.assertion._

class TermBoundNamesList extends BoundNamesListVisitor[Term] {

  def visit(e: Term, a: Unit = ()): List[String] = e match {
    // Field labels are skipped; only field terms are visited, left to right, so field order sets
    // result order.
    case Record(l, _) => l.foldLeft(List.empty[String])((acc, x) => acc ++ visit(x._2))
    case Projection(r, label, ty) => visit(r)
    case BinaryTerm(op, left, right, ty) => visit(left) ++ visit(right)
    case UnaryTerm(op, t, ty) => visit(t)
    // Every shown case yields an empty list; other AbstractTerm kinds throw instead.
    case _: Identifier => List.empty[String]
    case _: Value => List.empty[String]
    case Fold(ty, t, tty) => visit(t)
    case Unfold(ty, t, tty) => visit(t)
    // Throws VisitorException, which stops the whole traversal, not just this branch.
    case t: AbstractTerm => throw VisitorException(s"Term $t not supported")
  }

}
