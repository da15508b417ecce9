/*
 * Translates a constraint tree into scala.smt formulas. visit walks the connectives and hands the
 * terms of each relation or let to term. term takes a node's sort from sort when the node is
 * typed, and otherwise from an expected sort passed down by the enclosing operator. operands links
 * the two sides of a relation: the untyped side borrows the sort that the TermTypeChecker reports
 * for the other side once that side is converted.
 */
package funspec.constraint
package visitor

import funspec.assertion.{BinaryTerm, BoolLit, Fold, Identifier, Location, NullLit, NumLit, Projection, Record, Term, UnaryTerm, Unfold}
import funspec.ttype._
import scala.smt._
import scalax.visitor.{SubstitutionVisitor, Visitor, VisitorException}

/**
 * A constraint as a formula for the solver. A term's sort comes from its type (every reference is
 * one sort, fold and unfold are the identity); an untyped identifier takes the sort its place
 * needs, e.g. the other operand's of `=`, and throws where there is none.
 */
class ConstraintFormulaConverter(fsub: SubstitutionVisitor[Formula, SMTTerm]) extends Visitor[Constraint, Formula, Unit] {
  private val ttc = new scala.smt.visitor.TermTypeChecker

  def visit(e: Constraint, a: Unit = ()): Formula = e match {
    case BoolConstraint(b) => BoolFormula(b)
    case ConstraintAnd(l, r) => And(visit(l), visit(r))
    case ConstraintOr(l, r) => Or(visit(l), visit(r))
    // reduceOption turns an empty conjunction set into true and an empty disjunction set into
    // false, the units of And and Or.
    case ConstraintAndSet(s) => s.toList.map(c => visit(c)).reduceOption(And).getOrElse(BoolFormula(true))
    case ConstraintOrSet(s) => s.toList.map(c => visit(c)).reduceOption(Or).getOrElse(BoolFormula(false))
    case ConstraintNot(c) => Not(visit(c))
    case ConstraintIf(c, t, f) =>
      val fc = visit(c)
      // The condition is converted once and used in both implications: (c ⇒ t) ∧ (¬c ⇒ f).
      And(Imp(fc, visit(t)), Imp(Not(fc), visit(f)))
    // The body is converted first and the bound term is then substituted into the formula. The
    // bound term has no expected sort, so an untyped identifier there throws.
    case ConstraintLet(x, t, in) => fsub.visit(visit(in), (x, term(t, None)))
    case c: ConstraintDistinct => visit(ConstraintAndSet(c.expand()))
    case c: ConstraintEqs => visit(ConstraintAndSet(c.expand()))
    case ConstraintRelational(op, l, r) =>
      // Equality and disequality force no sort, so their operands may be booleans, references or
      // records. Every other relation is an integer comparison.
      val (sl, sr) = operands(l, r, if (op == "=" || op == "!=") None else Some(IntSort))
      Relation(op, sl, sr)
    case c: AbstractConstraint => throw VisitorException(s"Constraint $c not supported")
  }

  def sort(t: AssertionType, seen: Set[AssertionType] = Set()): Sort = t match {
    case BoolType => BoolSort
    case IntType => IntSort
    case RefType(_) => RefSort
    // Fields are sorted by label, so record types listing the same fields in different orders get
    // equal sorts.
    case RecordType(l) => RecordSort(l.map(f => (f._1, sort(f._2, seen))).sortBy(_._1))
    // seen stops a recursive type from being unfolded again inside its own refinement; a second
    // encounter reaches the default case and throws instead of looping.
    case r: RecursiveType if !seen(r) => sort(r.getRefinedType(), seen + r)
    case _ => throw VisitorException(s"no SMT sort for type $t")
  }

  /** The typed operand is converted first; the other one takes its sort where it has none. */
  private def operands(l: Term, r: Term, s: Option[Sort]): (SMTTerm, SMTTerm) =
    // The left side goes first when both sides are typed or both are untyped. In the all-untyped
    // case with s empty, an untyped left identifier throws.
    if (l.isTyped || !r.isTyped) {
      val sl = term(l, s)
      (sl, term(r, s.orElse(Some(ttc.visit(sl)))))
    } else {
      val sr = term(r, s)
      (term(l, s.orElse(Some(ttc.visit(sr)))), sr)
    }

  def term(t: Term, expected: Option[Sort]): SMTTerm = t match {
    case NumLit(n) => SMTInt(n)
    case BoolLit(b) => SMTBool(b)
    case NullLit(_) => SMTNull
    case Location(m, _) => SMTLoc(m)
    // A declared type wins over the expected sort: an Int-typed x under `and` still becomes an Int
    // variable.
    case i: Identifier => SMTVar(i.getName, t.getType.map(sort(_)).orElse(expected).getOrElse(throw VisitorException(s"$t has no type")))
    case Record(l, ty) =>
      val fs = ty.map(sort(_)).orElse(expected) match {
        case Some(RecordSort(fl)) => fl.toMap
        case _ => Map[String, Sort]()
      }
      // A field whose label is absent from the record sort is converted with no expected sort.
      SMTRecord(l.map(f => (f._1, term(f._2, fs.get(f._1)))))
    case Projection(r, label, _) => SMTProj(term(r, None), label)
    case Fold(_, b, _) => term(b, expected)
    case Unfold(_, b, _) => term(b, expected)
    case UnaryTerm(op, u, _) => SMTUnary(op, term(u, Some(if (op == "not") BoolSort else IntSort)))
    case BinaryTerm(op @ ("=" | "!="), l, r, _) =>
      val (sl, sr) = operands(l, r, None)
      SMTBinary(op, sl, sr)
    case BinaryTerm(op @ ("and" | "or" | "=>"), l, r, _) => SMTBinary(op, term(l, Some(BoolSort)), term(r, Some(BoolSort)))
    // Every other binary operator is treated as arithmetic or integer comparison, so both sides
    // expect IntSort.
    case BinaryTerm(op, l, r, _) => SMTBinary(op, term(l, Some(IntSort)), term(r, Some(IntSort)))
    case _ => throw VisitorException(s"Term $t not supported")
  }
}
