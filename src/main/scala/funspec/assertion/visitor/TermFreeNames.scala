/*
 * Gathers the name of each identifier reachable in a term by unioning the results from its
 * subterms. Values add nothing, and unsupported AbstractTerm forms throw VisitorException.
 */
package funspec.assertion.visitor

import scalax.visitor._

import funspec.assertion._

class TermFreeNames extends FreeNamesVisitor[Term] {

  def visit(e: Term, a: Unit = ()): Set[String] = e match {
    // A name repeated across record fields appears only once, because the results are sets.
    case Record(l, _) => l.foldLeft(Set.empty[String])((acc, x) => acc ++ visit(x._2))
    case Projection(r, label, ty) => visit(r)
    case BinaryTerm(op, left, right, ty) => visit(left) ++ visit(right)
    case UnaryTerm(op, t, ty) => visit(t)
    case identifier: Identifier => Set(identifier.getName)
    case _: Value => Set.empty[String]
    case Fold(ty, e1, tyy) => visit(e1)
    case Unfold(ty, e1, tyy) => visit(e1)
    case t: AbstractTerm => throw VisitorException(s"Term $t not supported")
  }

}
