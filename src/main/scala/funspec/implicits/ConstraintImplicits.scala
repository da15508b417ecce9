/*
 * Implicit conversions from constraints to boolean terms, pure assertions and solver formulas,
 * plus the shared constraint simplifier and free-names visitor. The term and assertion conversions
 * recurse on their own and expand distinct and eqs into conjunction sets first. Formula conversion
 * goes to a private ConstraintFormulaConverter built with the scala.smt substitution visitors.
 */
package funspec.implicits

import funspec.assertion._
import funspec.constraint._
import funspec.constraint.visitor.{ConstraintFormulaConverter, ConstraintFreeNames, ConstraintSimplifier}
import funspec.ttype.BoolType
import scala.language.implicitConversions
import scala.smt.Formula
import scalax.visitor.VisitorException

object ConstraintImplicits {
  implicit val csimplifier : ConstraintSimplifier = new ConstraintSimplifier(new funspec.assertion.visitor.TermSimplifier)
  implicit val cfnv : ConstraintFreeNames = new ConstraintFreeNames(new funspec.assertion.visitor.TermFreeNames)

  private val ctsubst = new funspec.assertion.visitor.TermSubstitution
  /**
   * Built once and reused by every call of Constraint2Formula.
   */
  private val cformula = new ConstraintFormulaConverter(
    new scala.smt.visitor.FormulaSubstitution()(new scala.smt.visitor.TermSubstitution, new scala.smt.visitor.TermFreeNames))

  /**
   * Every built term is tagged BoolType, because each one combines or compares to a boolean.
   */
  private def bin(op : String, l : Term, r : Term) : Term = BinaryTerm(op, l, r, Some(BoolType))
  private def not(t : Term) : Term = UnaryTerm("not", t, Some(BoolType))

  /** A constraint as a boolean term (an `if` as `(c and t) or (not c and e)`, a `let` by substitution). */
  implicit def Constraint2Term(c : Constraint) : Term = c match {
    case BoolConstraint(b) => BoolLit(b)
    case ConstraintAnd(l, r) => bin("and", Constraint2Term(l), Constraint2Term(r))
    case ConstraintOr(l, r) => bin("or", Constraint2Term(l), Constraint2Term(r))
    // An empty set becomes the unit: true for and, false for or.
    case ConstraintAndSet(s) => s.toList.map(Constraint2Term).reduceOption(bin("and", _, _)).getOrElse(BoolLit(true))
    case ConstraintOrSet(s) => s.toList.map(Constraint2Term).reduceOption(bin("or", _, _)).getOrElse(BoolLit(false))
    case ConstraintNot(f) => not(Constraint2Term(f))
    case ConstraintIf(g, t, e) =>
      val tg = Constraint2Term(g)
      bin("or", bin("and", tg, Constraint2Term(t)), bin("and", not(tg), Constraint2Term(e)))
    // The let disappears: t replaces x in the converted body, so t appears wherever x did.
    case ConstraintLet(x, t, in) => ctsubst.visit(Constraint2Term(in), (x, t))
    case d : ConstraintDistinct => Constraint2Term(ConstraintAndSet(d.expand()))
    case q : ConstraintEqs => Constraint2Term(ConstraintAndSet(q.expand()))
    // A disequality is built as the negation of an equality term.
    case ConstraintRelational("!=", l, r) => not(bin("=", l, r))
    case ConstraintRelational(op, l, r) => bin(op, l, r)
    case c : AbstractConstraint => throw VisitorException(s"Constraint $c not supported")
  }

  /**
   * A singleton set becomes its element, so no one-member conjunction set is made. An empty set
   * becomes an empty ConstraintAndSet.
   */
  implicit def ConstraintSet2ConstraintAnd(s : Set[Constraint]) : Constraint = if (s.size == 1) s.head else ConstraintAndSet(s)

  /** A constraint as a pure assertion. */
  implicit def Constraint2Assertion(c : Constraint) : Assertion = c match {
    case BoolConstraint(b) => BoolAssertion(b)
    case ConstraintAnd(l, r) => And(Constraint2Assertion(l), Constraint2Assertion(r))
    case ConstraintAndSet(s) => s.toList.map(Constraint2Assertion).reduceOption(And).getOrElse(BoolAssertion(true))
    // Disjunction is written with And and Not by De Morgan's law: l ∨ r becomes ¬(¬l ∧ ¬r).
    case ConstraintOr(l, r) => Not(And(Not(Constraint2Assertion(l)), Not(Constraint2Assertion(r))))
    // A disjunction set likewise becomes the negation of the conjunction set of its negated
    // members. The ascription keeps the mapped set a Set[Constraint].
    case ConstraintOrSet(s) => Not(Constraint2Assertion(ConstraintAndSet(s.map(ConstraintNot(_) : Constraint))))
    case ConstraintNot(f) => Not(Constraint2Assertion(f))
    // The guard is converted to a term, since If takes a term condition.
    case ConstraintIf(g, t, e) => If(Constraint2Term(g), Constraint2Assertion(t), Constraint2Assertion(e))
    case ConstraintLet(x, t, in) => Let(x, t, Constraint2Assertion(in))
    case d : ConstraintDistinct => Constraint2Assertion(ConstraintAndSet(d.expand()))
    case q : ConstraintEqs => Constraint2Assertion(ConstraintAndSet(q.expand()))
    case ConstraintRelational("!=", l, r) => Not(Relational("=", l, r))
    case ConstraintRelational(op, l, r) => Relational(op, l, r)
    case c : AbstractConstraint => throw VisitorException(s"Constraint $c not supported")
  }

  /** A constraint as a formula for the solver (see ConstraintFormulaConverter). */
  implicit def Constraint2Formula(c : Constraint) : Formula = cformula.visit(c, ())
}
