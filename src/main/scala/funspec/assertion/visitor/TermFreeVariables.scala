/*
 * Collects the identifiers that occur anywhere in a term. It recurses through records,
 * projections, operators, folds and unfolds, and unions the sets that come back from the children.
 */
package funspec.assertion
package visitor

import scalax.visitor._

class TermFreeVariables extends FreeVariablesVisitor[Term, Identifier] {
  override def visit(e: Term, a: Unit = ()): Set[Identifier] = e match {
    // Only the field terms count, not their labels, so an empty record yields the empty set.
    case Record(l, _) => l.foldLeft(Set.empty[Identifier])((acc, x) => acc ++ visit(x._2))
    case Projection(r, _, _) => visit(r)
    case BinaryTerm(_, l, r, _) => visit(l) ++ visit(r)
    case UnaryTerm(_, t, _) => visit(t)
    // No shown case binds a name, so every identifier reached is treated as free.
    case id: Identifier => Set(id)
    case _: Value => Set.empty[Identifier]
    case Fold(_, expr, _) => visit(expr)
    case Unfold(_, expr, _) => visit(expr)
    case t: AbstractTerm => throw new VisitorException(s"Term $t not supported")
  }
}
