/*
 * Rebuilds an assertion tree, recursing into every child and returning leaves unchanged, so that
 * recursion variables carry a spatiality flag. At each Recursor the outer visitor first processes
 * the body. It then hands the body to the inner visitor with the Recursor's name and the body's
 * isSpatial result, and the inner visitor writes Some(flag) onto each matching RecursionVariable
 * and IndexedRecursionVariable. Rebuilt Recursors receive asv and afnv again. Any assertion kind
 * without a case raises VisitorException.
 */
package funspec.assertion.visitor

import funspec.assertion._
import scalax.visitor.{FreeNamesVisitor, SubstitutionVisitor, Visitor, VisitorException}

import scala.collection.immutable.Bag

class RecursionVariablesUpdater(asv : SubstitutionVisitor[Assertion,Term], afnv : FreeNamesVisitor[Assertion]) extends Visitor[Assertion,Assertion,Unit] {
  import funspec.implicits.AssertionImplicits._

  /**
   * Holds no fields, so one instance serves every Recursor; the name and flag travel in the visit
   * argument.
   */
  val recvarupdt = new AuxRecursionVariablesUpdater

  /**
   * The Unit argument defaults, so callers can pass only the assertion.
   */
  def visit(e: Assertion, a : Unit = ()) : Assertion =
    e match {
      case BoolAssertion(_) => e
      case If(c,_then,_else) => If(c, visit(_then, a), visit(_else, a))
      case Let(x,t,aa) => Let(x, t, visit(aa, a))
      case LetDeref(x,y,aa) => LetDeref(x, y, visit(aa, a))
      case Sep(l,r) => Sep(visit(l, a), visit(r, a))
      case And(l,r) => And(visit(l, a), visit(r, a))
      case Not(aa) => Not(visit(aa, a))
      case Emp => e
      case _ : Relational => e
      case SpatAnd(l,r) => SpatAnd(visit(l, a), visit(r, a))
      case RecApp(aa, l) => RecApp(visit(aa, a), l)
      case _ : RecursionVariable => e
      case _ : IndexedRecursionVariable => e
      case Recursor(rv, l, aa, ty) =>
        // The body is updated first, so recursors nested in it get their own flags; then the flag
        // is the spatiality of the whole Recursor body, stamped on every occurrence of rv in it.
        val na = visit(aa, a)
        Recursor(rv, l, recvarupdt.visit(na, (rv, na.isSpatial())), ty)(asv, afnv)
      case SepBag(bag) => SepBag(Bag() ++ bag.map { x => visit(x, a) })
      // Mapping a set can merge elements that become equal once their flags are set.
      case AndSet(set) => AndSet(set.map { x => visit(x, a) })
      case SpatAndSet(set) => SpatAndSet(set.map { x => visit(x, a) })
      // Any other AbstractAssertion subtype reaches this case.
      case aa : AbstractAssertion => throw new VisitorException(s"Assertion $aa not supported")
    }

  // Sets the spatiality flag on the occurrences of the recursion variable named in a._1
  protected class AuxRecursionVariablesUpdater extends Visitor[Assertion,Assertion,(String,Boolean)] {
    def visit(e : Assertion, a : (String,Boolean)) : Assertion =
      e match {
        case BoolAssertion(_) => e
        case If(c,_then,_else) => If(c, visit(_then, a), visit(_else, a))
        case Let(x,t,aa) => Let(x, t, visit(aa, a))
        case LetDeref(x,y,aa) => LetDeref(x, y, visit(aa, a))
        case Sep(l,r) => Sep(visit(l, a), visit(r, a))
        case And(l,r) => And(visit(l, a), visit(r, a))
        case Not(aa) => Not(visit(aa, a))
        case Emp => e
        case _ : Relational => e
        case SpatAnd(l,r) => SpatAnd(visit(l, a), visit(r, a))
        case RecApp(aa, l) => RecApp(visit(aa, a), l)
        case RecursionVariable(rv, _, ty) =>
          // Variables with other names keep their flag, since it comes from their own binder.
          if (rv == a._1) {
            RecursionVariable(rv, Some(a._2), ty)
          } else {
            e
          }
        case IndexedRecursionVariable(rv, _, idx, ty) =>
          if (rv == a._1) {
            IndexedRecursionVariable(rv, Some(a._2), idx, ty)
          } else {
            e
          }
        case Recursor(rv, l, aa, ty) =>
          // A nested Recursor with the same name shadows the outer one, so its body is left alone;
          // the outer visitor sets that body's flag itself. A nested Recursor Y around X does not
          // shadow X, so X inside Y is still stamped.
          if (rv == a._1) {
            e
          } else {
            Recursor(rv, l, visit(aa, a), ty)(asv, afnv)
          }
        case SepBag(bag) => SepBag(Bag() ++ bag.map { x => visit(x, a) })
        case AndSet(set) => AndSet(set.map { x => visit(x, a) })
        case SpatAndSet(set) => SpatAndSet(set.map { x => visit(x, a) })
        case aa : AbstractAssertion => throw new VisitorException(s"Assertion $aa not supported")
      }
  }
}
