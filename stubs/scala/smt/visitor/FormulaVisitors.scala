// Stands in for the outside library `scala.smt` (visitors on formulas), which can't be had.
package scala.smt.visitor

import scala.smt._
import scalax.visitor.{FreeNamesVisitor, FreeVariablesVisitor, Simplifier, SubstitutionVisitor, Visitor, WrongType}

class FormulaFreeNames()(implicit tfn: FreeNamesVisitor[SMTTerm]) extends FreeNamesVisitor[Formula] {
  def visit(e: Formula, a: Unit): Set[String] = Formula.terms(e).flatMap(t => tfn.visit(t)).toSet
}

class FormulaFreeVariables()(implicit tfv: TermFreeVariables) extends FreeVariablesVisitor[Formula, SMTVar] {
  def visit(e: Formula, a: Unit): Set[SMTVar] = Formula.terms(e).flatMap(t => tfv.visit(t)).toSet
}

class FormulaSubstitution()(implicit tsub: TermSubstitution, tfn: FreeNamesVisitor[SMTTerm])
  extends SubstitutionVisitor[Formula, SMTTerm] {
  def visit(e: Formula, a: (String, SMTTerm)): Formula =
    Formula.mapTerms(e)(t => if (tfn.visit(t).contains(a._1)) tsub.visit(t, a) else t)
}

/** Checks that every relation relates terms of one sort (`< <= > >=` integers); gives the formula back. */
class FormulaTypeChecker()(implicit val ttc: TermTypeChecker) extends Visitor[Formula, Formula, Unit] {
  def visit(e: Formula, a: Unit = ()): Formula = {
    def check(f: Formula): Unit = f match {
      case Relation(op @ ("=" | "!=" | "<" | "<=" | ">" | ">="), l, r) => ttc.visit(SMTBinary(op, l, r))
      case Relation(op, _, _) => throw WrongType(s"$op is not a relation")
      case And(l, r) => check(l); check(r)
      case Or(l, r) => check(l); check(r)
      case Imp(l, r) => check(l); check(r)
      case Equiv(l, r) => check(l); check(r)
      case Not(g) => check(g)
      case BoolFormula(_) =>
    }
    check(e)
    e
  }
}

/** Simplifies the terms, decides the relations they fold to, and drops constant operands of the connectives. */
class FormulaSimplifier()(implicit ts: TermSimplifier, ffn: FreeNamesVisitor[Formula]) extends Simplifier[Formula] {
  private val T = BoolFormula(true)
  private val F = BoolFormula(false)

  def visit(e: Formula, a: Unit): Formula = e match {
    case Relation(op, l, r) => ts.visit(SMTBinary(op, l, r)) match {
      case SMTBool(b) => BoolFormula(b)
      case SMTBinary(o, nl, nr) => Relation(o, nl, nr)
      case _ => Relation(op, ts.visit(l), ts.visit(r))
    }
    case Not(f) => visit(f) match {
      case BoolFormula(b) => BoolFormula(!b)
      case Not(g) => g
      case g => Not(g)
    }
    case And(l, r) => (visit(l), visit(r)) match {
      case (F, _) | (_, F) => F
      case (T, g) => g
      case (g, T) => g
      case (g, h) => And(g, h)
    }
    case Or(l, r) => (visit(l), visit(r)) match {
      case (T, _) | (_, T) => T
      case (F, g) => g
      case (g, F) => g
      case (g, h) => Or(g, h)
    }
    case Imp(l, r) => (visit(l), visit(r)) match {
      case (F, _) | (_, T) => T
      case (T, g) => g
      case (g, F) => visit(Not(g))
      case (g, h) => if (g == h) T else Imp(g, h)
    }
    case Equiv(l, r) => (visit(l), visit(r)) match {
      case (T, g) => g
      case (g, T) => g
      case (F, g) => visit(Not(g))
      case (g, F) => visit(Not(g))
      case (g, h) => if (g == h) T else Equiv(g, h)
    }
    case b: BoolFormula => b
  }
}
