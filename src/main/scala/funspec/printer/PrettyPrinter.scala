/*
 * Turns assertions, terms, constraints and types back into source text through four overloads of
 * asString, each recursing over the node's structure. Parentheses come from the level functions
 * with pa and pt: a child is wrapped only when its level is below what its slot asks, so the same
 * child prints bare in one place and wrapped in another. Constraints use pc instead, which wraps
 * every compound child whatever its context.
 */
package funspec.printer
import funspec.assertion._
import funspec.constraint._
import funspec.ttype._

/**
 * Prints in the syntax funspec's parser reads back. Assertions bind, from loosest: binders (if,
 * let, rec, letrec, type), `and`/`&`, `*`, `not` and relations, atoms; `and`, `&` and `*` group to
 * the right. Terms bind, from loosest: or, and, relations, + -, * /, unary and fold/unfold,
 * projection, atoms; binary terms group to the left.
 */
object PrettyPrinter {
  val MU = "rec"

  def asString(a: Assertion): String = a match {
    case BoolAssertion(b) => s"$b"
    case Emp => "emp"
    case If(t, a1, a2) => s"if ${asString(t)} then ${asString(a1)} else ${asString(a2)}"
    case Let(x, t, b) => s"let $x = ${asString(t)} in ${asString(b)}"
    case LetDeref(x, y, b) => s"let $x = !${asString(y)} in ${asString(b)}"
    // Left needs level 2, right 1, matching the parser's right nesting: And(And(a, b), c) prints
    // "(a and b) and c", And(a, And(b, c)) prints "a and b and c".
    case And(l, r) => pa(l, 2) + " and " + pa(r, 1)
    case SpatAnd(l, r) => pa(l, 2) + " & " + pa(r, 1)
    // A Sep or SepBag on the right prints bare, since the parser nests * to the right; a SepBag
    // there reads back as nested Seps.
    case Sep(l, r) => pa(l, 4) + " * " + (r match { case Sep(_, _) | SepBag(_) => asString(r) case _ => pa(r, 4) })
    // Members need level 2, so a conjunction nested inside the set is parenthesized.
    case AndSet(s) => if (s.isEmpty) "true" else s.map(pa(_, 2)).mkString(" and ")
    case SpatAndSet(s) => if (s.isEmpty) "true" else s.map(pa(_, 2)).mkString(" & ")
    case SepBag(b) => if (b.isEmpty) "emp" else b.toList.map(pa(_, 4)).mkString(" * ")
    case Not(b) => "not " + pa(b, 4)
    // Sides need level 4 because the parser reads them at the + - level: an "and" term as a side
    // prints as "(a and b) = c".
    case Relational(op, l, r) => pt(l, 4) + s" $op " + pt(r, 4)
    case RecApp(rv: RecursionVariable, l) => asString(rv) + args(l)
    case RecApp(rv: IndexedRecursionVariable, l) => asString(rv) + args(l)
    case RecApp(b, l) => s"(${asString(b)})" + args(l)
    case RecursionVariable(rv, _, _) => rv
    // ident takes letters, digits and _, so "p_2" reads back as one plain name.
    case IndexedRecursionVariable(rv, _, idx, _) => s"${rv}_$idx"
    case Recursor(rv, l, b, _) => s"$MU $rv" + params(l) + s". ${asString(b)}"
    case LetRecAss(x, ps, b, in) => s"letrec $x" + params(ps) + s" = ${asString(b)} in ${asString(in)}"
    case TypeDefAss(d, b, _) => s"type ${d.name} = ${asString(d.t)} in ${asString(b)}"
    case PatternAssertion(name, _) => s"?$name"
    case _ => unknown(a)
  }

  def asString(t: Term): String = t match {
    case Id(x, _) => x
    case IdIdx(x, idx, _) => s"${x}_$idx"
    case NumLit(n) => s"$n"
    case BoolLit(b) => s"$b"
    case NullLit(_) => "null"
    case Location(m, ty) => s"l$m" + ty.map(":" + asString(_)).getOrElse("")
    case Record(l, _) => l.map(e => s"${e._1} = ${asString(e._2)}").mkString("[", ", ", "]")
    case Projection(r, label, _) => pt(r, 7) + "." + label
    // The right operand must bind strictly tighter, so left chains print bare while
    // BinaryTerm("-", a, BinaryTerm("-", b, c)) keeps "a - (b - c)".
    case BinaryTerm(op, l, r, _) => pt(l, level(t)) + s" $op " + pt(r, level(t) + 1)
    // The space makes "- 5" read back as unary minus on 5; "-5" would parse as a literal.
    case UnaryTerm(op, b, _) => s"$op " + pt(b, 6)
    case Fold(ty, b, _) => s"fold[${asString(ty)}] " + pt(b, 6)
    case Unfold(ty, b, _) => s"unfold[${asString(ty)}] " + pt(b, 6)
    case _ => unknown(t)
  }

  def asString(c: Constraint): String = c match {
    case BoolConstraint(b) => s"$b"
    case ConstraintAnd(l, r) => pc(l) + " and " + pc(r)
    // Empty sets print as the unit of their connective: "true" for and, "false" for or.
    case ConstraintAndSet(s) => if (s.isEmpty) "true" else s.map(pc).mkString(" and ")
    case ConstraintOr(l, r) => pc(l) + " or " + pc(r)
    case ConstraintOrSet(s) => if (s.isEmpty) "false" else s.map(pc).mkString(" or ")
    case ConstraintNot(f) => "not " + pc(f)
    case ConstraintIf(f, f1, f2) => s"if ${asString(f)} then ${asString(f1)} else ${asString(f2)}"
    case ConstraintLet(x, t, f) => s"let $x = ${asString(t)} in ${asString(f)}"
    case ConstraintRelational(op, l, r) => pt(l, 4) + s" $op " + pt(r, 4)
    case ConstraintDistinct(l) => l.map(x => asString(x)).mkString("distinct(", ", ", ")")
    case ConstraintEqs(s) => s.toList.map(x => asString(x)).mkString("eqs(", ", ", ")")
    case _ => unknown(c)
  }

  def asString(ty: AssertionType): String = ty match {
    case BoolType => "bool"
    case IntType => "int"
    case RecordType(l) => l.map(e => s"${e._1} : ${asString(e._2)}").mkString("[", ", ", "]")
    case RefType(t) => s"ref(${asString(t)})"
    case SumType(l) => l.map(e => s"${e._1} : ${asString(e._2)}").mkString("<", ", ", ">")
    case TypeVariable(tv) => tv
    case RecursiveType(tv, t) => s"$MU $tv. ${asString(t)}"
    case FunType(ps, ret) => ps.map(asString).mkString("(", ", ", ") -> ") + asString(ret)
    case _ => unknown(ty)
  }

  // A node of a kind not listed above (or a missing one) prints as its class name
  private def unknown(x: AnyRef): String = if (x == null) "<null>" else s"<${x.getClass.getSimpleName}>"

  private def args(l: List[Term]): String = l.map(asString).mkString("(", ", ", ")")

  private def params(l: List[(String, AssertionType)]): String = l.map(p => s"${p._1} : ${asString(p._2)}").mkString("(", ", ", ")")

  // Binding strength of an assertion: 0 binders, 1 conjunctions, 2 separating conjunctions,
  // 3 negations and relations, 4 atoms
  private def level(a: Assertion): Int = a match {
    case _: If | _: Let | _: LetDeref | _: Recursor | _: LetRecAss | _: TypeDefAss => 0
    case _: And | _: SpatAnd | _: AndSet | _: SpatAndSet => 1
    case _: Sep | _: SepBag => 2
    case _: Not | _: Relational => 3
    case _ => 4
  }

  /**
   * The specific operators must come before the general BinaryTerm case, which gives relations 3.
   */
  private def level(t: Term): Int = t match {
    case BinaryTerm("or", _, _, _) => 1
    case BinaryTerm("and", _, _, _) => 2
    case BinaryTerm("+" | "-", _, _, _) => 4
    case BinaryTerm("*" | "/", _, _, _) => 5
    case _: BinaryTerm => 3
    case _: UnaryTerm | _: Fold | _: Unfold => 6
    case _: Projection => 7
    case _ => 8
  }

  // Prints a in parentheses unless it binds at least as strongly as min
  private def pa(a: Assertion, min: Int): String = if (level(a) >= min) asString(a) else s"(${asString(a)})"

  private def pt(t: Term, min: Int): String = if (level(t) >= min) asString(t) else s"(${asString(t)})"

  /**
   * Leaves and negations print bare; any other form is wrapped, e.g. ConstraintAnd(a,
   * ConstraintOr(b, c)) prints "a and (b or c)".
   */
  private def pc(c: Constraint): String = c match {
    case _: BoolConstraint | _: ConstraintRelational | _: ConstraintDistinct | _: ConstraintEqs | _: ConstraintNot => asString(c)
    case _ => s"(${asString(c)})"
  }
}
