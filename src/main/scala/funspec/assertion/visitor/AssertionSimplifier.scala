/*
 * Rewrites assertion trees bottom-up into smaller forms: each case first simplifies its children,
 * then matches on the results to fold boolean literals, drop unit elements, remove duplicates or
 * pick a cheaper connective. Terms inside assertions are handed to the injected term simplifier,
 * and the free-name visitor decides whether a Let binding is kept. Several cases rebuild a node
 * and call simplify on it again. The class holds no mutable state of its own, so one instance can
 * be reused across calls.
 */
package funspec.assertion.visitor

import scalax.visitor._

import funspec.assertion._
import funspec.implicits.AssertionImplicits._
import funspec.ttype._

/**
 * ts simplifies the terms in conditions, bindings and relations, and afn supplies the free names
 * of an assertion.
 */
class AssertionSimplifier(
  ts : Simplifier[Term],
  afn : FreeNamesVisitor[Assertion]
) extends Simplifier[Assertion] {
  import scala.collection.immutable.{Set,Bag}

  /**
   * The Unit argument is ignored, so simplify and visit give the same result.
   */
  override def visit(e : Assertion, a : Unit) = simplify(e)

  def simplify(a : Assertion) : Assertion = a match {
    // A literal condition keeps only the chosen branch; otherwise, if both branches simplify to
    // the same assertion, the test is dropped, e.g. If(c, Emp, Emp) becomes Emp.
    case If(c, then, eelse) => ts.visit(c) match {
      case BoolLit(true) => simplify(then)
      case BoolLit(false) => simplify(eelse)
      case sc => {
        val sthen = simplify(then)
        val selse = simplify(eelse)
        if (sthen == selse)
          sthen
        else
          If(sc, sthen, selse)
      }
    }
    case Let(y,u,in) => {
      // Free names are taken from the unsimplified body, so a binding is kept whenever y occurs
      // anywhere in it.
      val fn = afn.visit(in)
      if (fn contains y) {
        Let(y, ts.visit(u), simplify(in))
      } else
        simplify(in)
    }
    case LetDeref(x,y,a) => {
      val sa = simplify(a)
      sa match {
        // False under a dereference binding stays false, so the binding is discarded.
        case BoolAssertion(false) => BoolAssertion(false)
        case _ => LetDeref(x,y,sa)
      }
    }
    // Emp is matched before false, so Sep(Emp, false) returns the right side, false, through the
    // first case.
    case Sep(left,right) => (simplify(left), simplify(right)) match {
      case (Emp, y) => y
      case (x, Emp) => x

      case (BoolAssertion(false), y) => BoolAssertion(false)
      case (x, BoolAssertion(false)) => BoolAssertion(false)

      case (BoolAssertion(true), y) => y
      case (x, BoolAssertion(true)) => x

      // If either side is pure, separation adds nothing over conjunction, so the pair is rerouted
      // to And.
      case (x, y) if !x.isSpatial || !y.isSpatial =>
        simplify(And(x,y))

      case (x, y) =>
        Sep(x,y)
    }
    case SepBag(bag) => {
      val simplifiedBag : Bag[Assertion] =
        bag.map { (x : Assertion) => visit(x) }

      var resBag = Bag[Assertion]()
      val it = simplifiedBag.iterator
      var containsFalse = false
      // The loop stops at the first false, since false absorbs the whole bag; true and Emp are
      // dropped as units.
      while (it.hasNext && !containsFalse) {
        val x = it.next
        x match {
          case BoolAssertion(false) =>
            containsFalse = true
          case BoolAssertion(true) =>
          case Emp =>
          case _ =>
            resBag += x
        }
      }

      if (containsFalse)
        BoolAssertion(false)
      else if (resBag.isEmpty)
        BoolAssertion(true)
      else if (resBag.size == 1)
        resBag.head
      else {
        val spatBag = resBag filter { _.isSpatial }
        val pureBag = resBag filterNot { _.isSpatial }
        // a spatial assertion occurring more than once cannot be separated from itself
        val set = spatBag.toSet
        // Because a Bag keeps duplicates, a spatial P listed twice gives a spatial count of 2 but
        // a set size of 1, so the result is false.
        if (set.size < spatBag.size)
          BoolAssertion(false)
        else
          SepBag(resBag)
      }
    }
    case And(left,right) => (simplify(left), simplify(right)) match {
      case (BoolAssertion(false), y) => BoolAssertion(false)
      case (x, BoolAssertion(false)) => BoolAssertion(false)

      case (BoolAssertion(true), y) => y
      case (x, BoolAssertion(true)) => x

      // Identical sides collapse before the spatial test, so And(P, P) yields P and never reaches
      // SpatAnd.
      case (x, y) if x == y =>
        x

      // And sends only spatial pairs to SpatAnd, and SpatAnd sends only pure pairs back to And, so
      // the two cases cannot bounce between each other.
      case (x, y) if x.isSpatial && y.isSpatial =>
        simplify(SpatAnd(x,y))
      case (x, And(y,z)) if x == y || x == z =>
        simplify(And(y,z))
      case (And(x,y), z) if x == z || y == z =>
        simplify(And(x,y))

      // Two dereferences of the same x and y merge into one binding whose body is the conjunction.
      case (LetDeref(x1,y1,a1), LetDeref(x2,y2,a2)) if (x1 == x2 && y1 == y2) =>
        simplify(LetDeref(x1,y1,And(a1,a2)))

      case (x,y) => And(x,y)
    }
    case AndSet(set) => {
      val simplifiedSet : Set[Assertion] =
        set.map { (x : Assertion) => visit(x) }

      // Set semantics already remove duplicate conjuncts; unlike SepBag, Emp is kept here.
      var resSet = Set[Assertion]()
      val it = simplifiedSet.iterator
      var containsFalse = false
      while (it.hasNext && !containsFalse) {
        val x = it.next
        x match {
          case BoolAssertion(false) =>
            containsFalse = true
          case BoolAssertion(true) =>
          case _ =>
            resSet += x
        }
      }

      if (containsFalse)
        BoolAssertion(false)
      else if (resSet.isEmpty)
        BoolAssertion(true)
      else if (resSet.size == 1)
        resSet.head
      else
        AndSet(resSet)
    }
    case SpatAnd(left,right) => (simplify(left), simplify(right)) match {
      case (BoolAssertion(false), y) => BoolAssertion(false)
      case (x, BoolAssertion(false)) => BoolAssertion(false)

      // Two pure sides lose their spatial meaning and are handled by And.
      case (x, y) if !x.isSpatial && !y.isSpatial =>
        simplify(And(x,y))
      case (x, SpatAnd(y,z)) if x == y || x == z =>
        simplify(SpatAnd(y,z))
      case (SpatAnd(x,y), z) if x == z || y == z =>
        simplify(SpatAnd(x,y))

      case (x, y) if x == y =>
        x

      case (LetDeref(x1,y1,a1), LetDeref(x2,y2,a2)) if (x1 == x2 && y1 == y2) =>
        simplify(LetDeref(x1,y1,SpatAnd(a1,a2)))

      case (x,y) => SpatAnd(x,y)
    }
    case SpatAndSet(set) => {
      val simplifiedSet : Set[Assertion] =
        set.map { (x : Assertion) => visit(x) }

      var resSet = Set[Assertion]()
      val it = simplifiedSet.iterator
      var containsFalse = false
      while (it.hasNext && !containsFalse) {
        val x = it.next
        x match {
          case BoolAssertion(false) =>
            containsFalse = true
          case BoolAssertion(true) =>
          case _ =>
            resSet += x
        }
      }

      if (containsFalse)
        BoolAssertion(false)
      else if (resSet.isEmpty)
        BoolAssertion(true)
      else if (resSet.size == 1)
        resSet.head
      else
        SpatAndSet(resSet)
    }
    // The four ordering operators are negated by swapping to their complement, e.g. Not(a > b)
    // becomes a <= b; any other operator stays wrapped in Not.
    case Not(a) => simplify(a) match {
      case Not(x)            => x
      case BoolAssertion(true)  => BoolAssertion(false)
      case BoolAssertion(false) => BoolAssertion(true)
      case Relational(">",l,r) =>
        Relational("<=",l,r)
      case Relational("<",l,r) =>
        Relational(">=",l,r)
      case Relational(">=",l,r) =>
        Relational("<",l,r)
      case Relational("<=",l,r) =>
        Relational(">",l,r)
      case x                 => Not(x)
    }
    case Relational(op,l,r) => {
      val sl = ts.visit(l)
      val sr = ts.visit(r)

      (sl.getType, sr.getType) match {
        case (None, Some(_)) =>
          BoolAssertion(false)
        case (Some(_), None) =>
          BoolAssertion(false)
        case (Some(ltype), Some(rtype)) =>
          (ltype.getRefinedType, rtype.getRefinedType) match {
            case (x, y) if x == y =>
              Relational(op,sl,sr)
            case (x, y) if x != y =>
              BoolAssertion(false)
          }
        case _ =>
          Relational(op,sl,sr)
      }
    }
    // Assertion kinds not matched above are returned as they are.
    case _ => a
  }
}
