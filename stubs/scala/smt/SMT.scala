// Stands in for the outside library `scala.smt`, which can't be had: the formulas, terms and sorts
// that funspec's constraints convert to, and the solver interface.
package scala.smt

sealed trait Sort
case object BoolSort extends Sort
case object IntSort extends Sort
/** Every reference, whatever it points to: `null`, locations and variables of any `ref(...)` type. */
case object RefSort extends Sort
/** Fields sorted by label, so a record sort doesn't depend on the order its fields are written in. */
case class RecordSort(fields: List[(String, Sort)]) extends Sort

sealed trait SMTTerm
case class SMTInt(n: BigInt) extends SMTTerm
case class SMTBool(b: Boolean) extends SMTTerm
case class SMTVar(name: String, sort: Sort) extends SMTTerm
case object SMTNull extends SMTTerm
case class SMTLoc(n: Int) extends SMTTerm
case class SMTRecord(fields: List[(String, SMTTerm)]) extends SMTTerm
case class SMTProj(r: SMTTerm, label: String) extends SMTTerm
/** `-` on integers, `not` on booleans. */
case class SMTUnary(op: String, t: SMTTerm) extends SMTTerm
/** `+ - * / %` on integers, `and or =>` on booleans, `< <= > >=` on integers, `= !=` on any sort. */
case class SMTBinary(op: String, l: SMTTerm, r: SMTTerm) extends SMTTerm

sealed trait Formula
case class BoolFormula(b: Boolean) extends Formula
case class And(l: Formula, r: Formula) extends Formula
case class Or(l: Formula, r: Formula) extends Formula
case class Not(f: Formula) extends Formula
case class Imp(l: Formula, r: Formula) extends Formula
case class Equiv(l: Formula, r: Formula) extends Formula
/** `= != < <= > >=` between two terms. */
case class Relation(op: String, l: SMTTerm, r: SMTTerm) extends Formula

trait SMTSolver {
  /** Some(true): valid; Some(false): not valid; None: the solver can't tell (or failed). */
  def checkValidTemp(f: Formula): Option[Boolean]
}

abstract class AbstractSMTSolver extends SMTSolver

object Formula {
  /** The terms of a formula's relations, left to right. */
  def terms(f: Formula): List[SMTTerm] = f match {
    case Relation(_, l, r) => List(l, r)
    case And(l, r) => terms(l) ++ terms(r)
    case Or(l, r) => terms(l) ++ terms(r)
    case Imp(l, r) => terms(l) ++ terms(r)
    case Equiv(l, r) => terms(l) ++ terms(r)
    case Not(g) => terms(g)
    case BoolFormula(_) => Nil
  }

  /** The formula with every relation's terms replaced by `g` of them. */
  def mapTerms(f: Formula)(g: SMTTerm => SMTTerm): Formula = f match {
    case Relation(op, l, r) => Relation(op, g(l), g(r))
    case And(l, r) => And(mapTerms(l)(g), mapTerms(r)(g))
    case Or(l, r) => Or(mapTerms(l)(g), mapTerms(r)(g))
    case Imp(l, r) => Imp(mapTerms(l)(g), mapTerms(r)(g))
    case Equiv(l, r) => Equiv(mapTerms(l)(g), mapTerms(r)(g))
    case Not(h) => Not(mapTerms(h)(g))
    case b: BoolFormula => b
  }
}
