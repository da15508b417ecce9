/*
 * Rebuilds an assertion bottom-up so that chains of binary Sep, And and SpatAnd become single
 * SepBag, AndSet and SpatAndSet nodes. Terms in If guards, Let bindings and both sides of a
 * Relational go through the term flattener. Each binary case flattens both children first and then
 * merges them: two collections are joined, a lone collection absorbs the other side, and otherwise
 * a new two-element collection is made. Assertions with no case here are returned unchanged.
 */
package funspec.assertion.visitor

import funspec.implicits._
import funspec.assertion._
import scalax.visitor.Visitor
import scala.collection.immutable.Bag

/**
  * Flattens nested Sep, And and SpatAnd assertions into SepBag, AndSet and SpatAndSet.
  */
class AssertionFlattener(tv: TermFlattener) extends Visitor[Assertion, Assertion, Unit] {

  override def visit(e: Assertion, a: Unit = ()): Assertion = {

    e match {
      case If(g, a1, a2)    => {
        val t1 = tv.visit(g)
        val a1f = visit(a1)
        val a2f = visit(a2)
        If(t1, a1f, a2f)
      }
      case Let(x, t, a)     => {
        val tf = tv.visit(t)
        val af = visit(a)
        Let(x, tf, af)
      }
      case LetDeref(x, y, a) => {
        val af = visit(a)
        LetDeref(x, y, af )
      }
      case Sep(a, b)        => {
        val (l, r) = (visit(a), visit(b))
        (l, r) match {
          // For Sep(Sep(p, q), r), the inner call gives SepBag(p, q) and the third case adds r to
          // it. A Bag keeps duplicates, so Sep(p, p) holds p twice.
          case (x: SepBag, y : SepBag) => SepBag(x.bag ++ y.bag)
          case (x, y : SepBag) => SepBag(y.bag + x)
          case (x : SepBag, y) => SepBag(x.bag + y )
          case _ => SepBag(Bag(l, r))
        }
      }
      case And(a, b)        => {
        val (l, r) = (visit(a), visit(b))
        (l, r) match {
          case (x: AndSet, y : AndSet) => AndSet(x.set ++ y.set)
          case (x, y : AndSet) => AndSet(y.set + x)
          case (x : AndSet, y) => AndSet(x.set + y )
          // This is a Set, so And(p, p) collapses to AndSet holding a single p.
          case _ => AndSet(Set(l, r))
        }
      }
      case SpatAnd(a, b)        => {
        val (l, r) = (visit(a), visit(b))
        (l, r) match {
          case (x: SpatAndSet, y : SpatAndSet) => new SpatAndSet(x.set ++ y.set)
          case (x, y : SpatAndSet) => SpatAndSet(y.set + x)
          case (x : SpatAndSet, y) => SpatAndSet(x.set + y )
          case _ => SpatAndSet(Set(l, r))
        }
      }
      case Not(a)           => Not(visit(a))
      case Relational(op, l, r) =>
        val (sl, sr) = (tv.visit(l), tv.visit(r))
        Relational(op, sl, sr)
      case _              => e
    }
  }
}
