/*
 * Computes the free names of an assertion by structural recursion, handing every embedded term to
 * the term visitor tv. Binders (Let, LetDeref, Recursor) subtract their bound names from their
 * body's names only. Recursion variables and pattern assertions contribute just their own name.
 * Any other AbstractAssertion raises a VisitorException.
 */
package funspec.assertion.visitor

import funspec.assertion._
import scalax.visitor._

class AssertionFreeNames(tv: FreeNamesVisitor[Term]) extends FreeNamesVisitor[Assertion] {
  def visit(e: Assertion, a: Unit = ()): Set[String] = e match {
    case BoolAssertion(b) =>
      Set()

    case If(t, a1, a2) =>
      tv.visit(t) ++ visit(a1) ++ visit(a2)

    // Only the body loses x, so names in t stay free; e.g. t with {x,y} and body {x,z} give
    // {x,y,z}.
    case Let(x, t, a) =>
      tv.visit(t) ++ (visit(a) - x)

    case LetDeref(x, y, a) =>
      tv.visit(y) ++ (visit(a) - x)

    case Sep(l, r) =>
      visit(l) ++ visit(r)

    case And(l, r) =>
      visit(l) ++ visit(r);

    case SepBag(bag) =>
      bag.foldLeft(Set.empty[String])((r, x) => r ++ visit(x))

    case AndSet(set) =>
      set.foldLeft(Set.empty[String])((r, x) => r ++ visit(x))

    case SpatAndSet(set) =>
      set.foldLeft(Set.empty[String])((r, x) => r ++ visit(x))

    case Not(a) =>
      visit(a)

    case Emp =>
      Set()

    case Relational(op, l, r) =>
      tv.visit(l) ++ tv.visit(r)

    case SpatAnd(l,r) =>
      visit(l) ++ visit(r)

    case RecApp(a, l) =>
      visit(a) ++ l.flatMap(t => tv.visit(t))

    case RecursionVariable(a, _, _) =>
      Set(a)

    case IndexedRecursionVariable(a, _, _, _) =>
      Set(a)
      
    // The recursion name and every parameter name (first of each pair in l) are bound in the body,
    // so a name is free only if it is neither.
    case Recursor(rv, l, a, _) =>
      visit(a) -- (rv::l.map(x => x._1))

    case PatternAssertion(a, _) =>
      Set(a)

    case _: AbstractAssertion =>
      throw new VisitorException(s"Assertion $e not supported")
  }
}
