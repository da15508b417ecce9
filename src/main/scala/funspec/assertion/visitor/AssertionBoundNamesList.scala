/*
 * Lists the names bound in an assertion tree in traversal order, keeping duplicates, and hands
 * embedded terms to the term visitor tv. Children are visited left to right and their results
 * concatenated, so an If yields condition names, then-branch names, then else-branch names.
 */
package funspec.assertion.visitor

import scalax.visitor._
import funspec.assertion._

class AssertionBoundNamesList(tv: BoundNamesListVisitor[Term]) extends BoundNamesListVisitor[Assertion] {

  def visit(e: Assertion, a: Unit = ()): List[String] = {
    e match {
      case BoolAssertion(_)           =>  Nil
      case If(c, then, eelse)         =>  (tv.visit(c)) ++ visit(then) ++ visit(eelse)
      // The bound name leads; e.g. Let(x, t, b) where neither t nor b binds anything gives
      // List(x).
      case Let(x, t, b)               =>  x :: (tv.visit(t) ++ visit(b))
      case LetDeref(x, y: Identifier, b)   =>  x :: (tv.visit(y) ++ visit(b))
      case Sep(left, right)           =>  visit(left) ++ visit(right)
      case And(left, right)           =>  visit(left) ++ visit(right)
      case SepBag(bag)                =>  bag.foldLeft(List.empty[String])( (r, x) => r ++ visit(x) )
      case AndSet(set)                =>  set.foldLeft(List.empty[String])( (r, x) => r ++ visit(x) )
      case SpatAndSet(set)                =>  set.foldLeft(List.empty[String])( (r, x) => r ++ visit(x) )
      case Not(b)                     =>  visit(b)
      case Emp                        =>  Nil
      case Relational(_, l, r)        =>  tv.visit(l) ++ tv.visit(r)
      case SpatAnd(left, right)       =>  visit(left) ++ visit(right)
      case RecApp(b, l)               =>  (visit(b) ++ l.flatMap(tv.visit(_)))
      case RecursionVariable(_, _, _) =>  Nil
      // rv comes first, then each parameter name from l in order, then body names; a name bound
      // twice appears twice.
      case Recursor(rv, l, b, _)      =>  (rv :: l.map(_._1)) ++ visit(b)
      case PatternAssertion(_, _)     =>  Nil
      case x: AbstractAssertion       =>  throw new VisitorException(s"Assertion $x not supported")
    }
  }
}
