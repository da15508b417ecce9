/*
 * Simplifies bottom-up: each case simplifies its children first and then matches the results
 * against T and F, so constants move outwards in one pass. Terms in relations and let bindings go
 * through ts before they are compared as literals.
 */
package funspec.constraint
package visitor

import funspec.assertion.{BoolLit, Location, NullLit, NumLit, Term}
import scalax.visitor.Simplifier

/**
 * Folds constant operands of the connectives and relations between literals; `t = t` is true, a
 * conjunction or disjunction set is flattened, and one of a single constraint is that constraint.
 */
class ConstraintSimplifier(ts: Simplifier[Term]) extends Simplifier[Constraint] {
  /**
   * Uppercase names make T and F constant patterns, which the matches below compare with ==.
   */
  private val T = BoolConstraint(true)
  private val F = BoolConstraint(false)

  def visit(e: Constraint, a: Unit = ()): Constraint = e match {
    case ConstraintAnd(l, r) => (visit(l), visit(r)) match {
      case (F, _) | (_, F) => F
      case (T, c) => c
      case (c, T) => c
      case (c, d) => ConstraintAnd(c, d)
    }
    case ConstraintOr(l, r) => (visit(l), visit(r)) match {
      case (T, _) | (_, T) => T
      case (F, c) => c
      case (c, F) => c
      case (c, d) => ConstraintOr(c, d)
    }
    case ConstraintAndSet(s) =>
      // Nested conjunction sets are spliced in and true is removed. For example, {x<1, {y<2, z<3}}
      // becomes {x<1, y<2, z<3}.
      val ns = s.map(c => visit(c)).flatMap { case ConstraintAndSet(i) => i; case c => Set(c) } - T
      if (ns.contains(F)) F else if (ns.isEmpty) T else if (ns.size == 1) ns.head else ConstraintAndSet(ns)
    case ConstraintOrSet(s) =>
      val ns = s.map(c => visit(c)).flatMap { case ConstraintOrSet(i) => i; case c => Set(c) } - F
      if (ns.contains(T)) T else if (ns.isEmpty) F else if (ns.size == 1) ns.head else ConstraintOrSet(ns)
    case ConstraintNot(c) => visit(c) match {
      case BoolConstraint(b) => BoolConstraint(!b)
      case ConstraintNot(d) => d
      case d => ConstraintNot(d)
    }
    case ConstraintIf(c, t, f) => visit(c) match {
      case T => visit(t)
      case F => visit(f)
      case nc => (visit(t), visit(f)) match {
        // When both branches are equal the condition no longer matters, so the if becomes that
        // branch.
        case (nt, nf) if nt == nf => nt
        case (nt, nf) => ConstraintIf(nc, nt, nf)
      }
    }
    case ConstraintLet(x, t, in) => visit(in) match {
      // A constant body cannot depend on x, so the binding is dropped.
      case b: BoolConstraint => b
      case n => ConstraintLet(x, ts.visit(t), n)
    }
    case ConstraintRelational(op, l, r) => (op, ts.visit(l), ts.visit(r)) match {
      // Operands that are syntactically equal are equal whatever their value; this is checked
      // before the literal cases.
      case ("=", x, y) if x == y => T
      case ("=", NumLit(x), NumLit(y)) => BoolConstraint(x == y)
      case ("<", NumLit(x), NumLit(y)) => BoolConstraint(x < y)
      case ("<=", NumLit(x), NumLit(y)) => BoolConstraint(x <= y)
      case (">", NumLit(x), NumLit(y)) => BoolConstraint(x > y)
      case (">=", NumLit(x), NumLit(y)) => BoolConstraint(x >= y)
      case ("=", BoolLit(x), BoolLit(y)) => BoolConstraint(x == y)
      case ("=", Location(x, _), Location(y, _)) => BoolConstraint(x == y)
      case ("=", NullLit(_), NullLit(_)) => T
      // Null is never equal to a location.
      case ("=", NullLit(_), Location(_, _)) | ("=", Location(_, _), NullLit(_)) => F
      case (_, nl, nr) => ConstraintRelational(op, nl, nr)
    }
    // A repeated term makes a distinct list false. For example, distinct(x, y, x) becomes F.
    case ConstraintDistinct(l) if l.distinct.size < l.size => F
    case ConstraintDistinct(l) if l.size < 2 => T
    case ConstraintEqs(s) if s.size < 2 => T
    // Plain booleans, and distinct or eqs lists that pass no guard, are returned with their terms
    // unsimplified.
    case c => c
  }
}
