/*
 * Gathers the names bound anywhere in an assertion tree into a Set, recursing through
 * sub-assertions and handing embedded terms to the term visitor tv. Only Let, LetDeref and
 * Recursor add names of their own; other cases merge what their children yield, leaves yield
 * nothing, and any other AbstractAssertion raises VisitorException.
 */
package funspec.assertion.visitor

import scalax.visitor._
import funspec.assertion._

class AssertionBoundNames(tv: BoundNamesVisitor[Term]) extends BoundNamesVisitor[Assertion] {

  def visit(e: Assertion, a: Unit = ()): Set[String] = {
    e match {
      case BoolAssertion(_)           =>  Set()
      case If(c, then, eelse)         =>  (tv.visit(c)) ++ visit(then) ++ visit(eelse)
      case Let(x, t, b)               =>  tv.visit(t) ++ visit(b) + x
      // Matches only when y is an Identifier; any other LetDeref falls through to the later cases.
      case LetDeref(x, y: Identifier, b)   =>  tv.visit(y) ++ visit(b) + x
      case Sep(left, right)           =>  visit(left) ++ visit(right)
      case And(left, right)           =>  visit(left) ++ visit(right)
      case SepBag(bag)                =>  bag.foldLeft(Set.empty[String])( (r, x) => r ++ visit(x) )
      case AndSet(set)                =>  set.foldLeft(Set.empty[String])( (r, x) => r ++ visit(x) )
      case SpatAndSet(set)                =>  set.foldLeft(Set.empty[String])( (r, x) => r ++ visit(x) )
      case Not(b)                     =>  visit(b)
      case Emp                        =>  Set()
      case Relational(_, l, r)        =>  tv.visit(l) ++ tv.visit(r)
      case SpatAnd(left, right)       =>  visit(left) ++ visit(right)
      case RecApp(b, l)               =>  (visit(b) ++ l.flatMap(tv.visit(_)))
      case RecursionVariable(_, _, _) =>  Set()
      // Adds rv and the first component of each pair in l; the fourth field is never visited.
      case Recursor(rv, l, b, _)      =>  (visit(b) ++ (rv :: l.map(_._1)))
      case PatternAssertion(_, _)     =>  Set()
      case x: AbstractAssertion       =>  throw new VisitorException(s"Assertion $x not supported")
    }
  }
}
