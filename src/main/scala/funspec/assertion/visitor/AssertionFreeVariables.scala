/*
 * Computes the free identifiers of an assertion by recursing on sub-assertions and handing every
 * embedded term to the term visitor tv. Binding forms (Let, LetDeref, Recursor) subtract what they
 * bind from their body's set before adding the bound term's own variables.
 */
package funspec.assertion.visitor

import funspec.assertion._
import funspec.ttype.RefType
import scalax.visitor.{FreeVariablesVisitor, VisitorException}

class AssertionFreeVariables(tv: FreeVariablesVisitor[Term, Identifier])
    extends FreeVariablesVisitor[Assertion, Identifier] {
  override def visit(
      e: Assertion,
      a: Unit = ()
  ): scala.collection.immutable.Set[Identifier] = e match {
    case BoolAssertion(_) => Set()
    case If(c, then, eelse) =>
      tv.visit(c) ++ visit(then) ++ visit(eelse)
    case Let(x, t, b) =>
      // The bound term must already be typed, since getType.get throws on None; the subtraction
      // covers only b, so an x occurring in t stays free.
      val xid = Id(x, Some(t.getType.get))
      tv.visit(t) ++ (visit(b) - xid)
    case LetDeref(x, y, b) =>
      // x names the cell y points to, so its type is the RefType's element type. Any other type of
      // y fails this cast.
      val yty = y.getType.get
        .getRefinedType
        .asInstanceOf[RefType]
      val xidt = Some(yty.t)
      val xid  = Id(x, xidt)
      tv.visit(y) ++ (visit(b) - xid)
    case Sep(left, right) =>
      visit(left) ++ visit(right)
    case And(left, right) =>
      visit(left) ++ visit(right)
    case SepBag(l) =>
      l.foldLeft(Set.empty[Identifier])((r, x) => r ++ visit(x))
    case AndSet(s) =>
      s.foldLeft(Set.empty[Identifier])((r, x) => r ++ visit(x))
    case SpatAndSet(s) =>
      s.foldLeft(Set.empty[Identifier])((r, x) => r ++ visit(x))
    case Not(a) =>
      visit(a)
    case Emp => Set()
    case Relational(_, r1, r2) =>
      tv.visit(r1) ++ tv.visit(r2)
    case SpatAnd(left, right) =>
      visit(left) ++ visit(right)
    case RecApp(a, l) =>
      visit(a) ++ l.flatMap(tv.visit(_))
    // A recursion variable counts as free here; an enclosing Recursor with the same name and type
    // removes it.
    case RecursionVariable(rv, _, ttype) => Set(Id(rv, ttype))
    case Recursor(rv, l, a, ttype) =>
      // Subtracts the recursion variable and each parameter, typed Some(t), from the body's
      // variables.
      visit(a) -- (List(Id(rv, ttype)) ++ l.map({ case (x, t) =>
        Id(x, Some(t))
      }))
    // Pattern assertions contribute nothing; any other AbstractAssertion reaching the next case
    // throws.
    case _: PatternAssertion => Set()
    case _: AbstractAssertion =>
      throw new VisitorException("Assertion " + e + " not supported")
  }
}
