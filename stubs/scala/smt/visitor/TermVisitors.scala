// Stands in for the outside library `scala.smt` (visitors on SMT terms), which can't be had.
package scala.smt.visitor

import scala.smt._
import scalax.visitor.{FreeNamesVisitor, FreeVariablesVisitor, Simplifier, SubstitutionVisitor, Visitor, WrongType}

class TermFreeNames extends FreeNamesVisitor[SMTTerm] {
  def visit(e: SMTTerm, a: Unit): Set[String] = e match {
    case SMTVar(x, _) => Set(x)
    case SMTRecord(fs) => fs.flatMap(f => visit(f._2)).toSet
    case SMTProj(r, _) => visit(r)
    case SMTUnary(_, t) => visit(t)
    case SMTBinary(_, l, r) => visit(l) ++ visit(r)
    case _ => Set()
  }
}

class TermFreeVariables extends FreeVariablesVisitor[SMTTerm, SMTVar] {
  def visit(e: SMTTerm, a: Unit): Set[SMTVar] = e match {
    case v: SMTVar => Set(v)
    case SMTRecord(fs) => fs.flatMap(f => visit(f._2)).toSet
    case SMTProj(r, _) => visit(r)
    case SMTUnary(_, t) => visit(t)
    case SMTBinary(_, l, r) => visit(l) ++ visit(r)
    case _ => Set()
  }
}

class TermSubstitution extends SubstitutionVisitor[SMTTerm, SMTTerm] {
  def visit(e: SMTTerm, a: (String, SMTTerm)): SMTTerm = e match {
    case SMTVar(x, _) => if (x == a._1) a._2 else e
    case SMTRecord(fs) => SMTRecord(fs.map(f => (f._1, visit(f._2, a))))
    case SMTProj(r, l) => SMTProj(visit(r, a), l)
    case SMTUnary(op, t) => SMTUnary(op, visit(t, a))
    case SMTBinary(op, l, r) => SMTBinary(op, visit(l, a), visit(r, a))
    case _ => e
  }
}

/**
 * Folds constants the way the solver reads them (`/` and `%` as SMT-LIB's `div` and `mod`, left
 * alone on a zero divisor), decides `=`/`!=` between values, sorts record fields by label.
 */
class TermSimplifier extends Simplifier[SMTTerm] {
  def visit(e: SMTTerm, a: Unit): SMTTerm = e match {
    case SMTRecord(fs) => SMTRecord(fs.map(f => (f._1, visit(f._2))).sortBy(_._1))
    case SMTProj(r, l) => visit(r) match {
      case SMTRecord(fs) if fs.exists(_._1 == l) => fs.find(_._1 == l).get._2
      case nr => SMTProj(nr, l)
    }
    case SMTUnary(op, t) => (op, visit(t)) match {
      case ("-", SMTInt(n)) => SMTInt(-n)
      case ("not", SMTBool(b)) => SMTBool(!b)
      case ("not", SMTUnary("not", u)) => u
      case (_, nt) => SMTUnary(op, nt)
    }
    case SMTBinary(op, l, r) => fold(op, visit(l), visit(r))
    case _ => e
  }

  private def mod(x: BigInt, y: BigInt): BigInt = { val m = x % y.abs; if (m < 0) m + y.abs else m }

  private def isValue(t: SMTTerm): Boolean = t match {
    case SMTInt(_) | SMTBool(_) | SMTNull | SMTLoc(_) => true
    case SMTRecord(fs) => fs.forall(f => isValue(f._2))
    case _ => false
  }

  private def fold(op: String, l: SMTTerm, r: SMTTerm): SMTTerm = (op, l, r) match {
    case ("+", SMTInt(x), SMTInt(y)) => SMTInt(x + y)
    case ("-", SMTInt(x), SMTInt(y)) => SMTInt(x - y)
    case ("*", SMTInt(x), SMTInt(y)) => SMTInt(x * y)
    case ("/", SMTInt(x), SMTInt(y)) if y != 0 => SMTInt((x - mod(x, y)) / y)
    case ("%", SMTInt(x), SMTInt(y)) if y != 0 => SMTInt(mod(x, y))
    case ("<", SMTInt(x), SMTInt(y)) => SMTBool(x < y)
    case ("<=", SMTInt(x), SMTInt(y)) => SMTBool(x <= y)
    case (">", SMTInt(x), SMTInt(y)) => SMTBool(x > y)
    case (">=", SMTInt(x), SMTInt(y)) => SMTBool(x >= y)
    case ("and", SMTBool(b), t) => if (b) t else SMTBool(false)
    case ("and", t, SMTBool(b)) => if (b) t else SMTBool(false)
    case ("or", SMTBool(b), t) => if (b) SMTBool(true) else t
    case ("or", t, SMTBool(b)) => if (b) SMTBool(true) else t
    case ("=>", SMTBool(b), t) => if (b) t else SMTBool(true)
    case ("=>", _, SMTBool(true)) => SMTBool(true)
    case ("=" | "!=", x, y) if x == y || isValue(x) && isValue(y) => SMTBool((x == y) == (op == "="))
    case _ => SMTBinary(op, l, r)
  }
}

/** Gives each term its sort; an ill-sorted term throws `WrongType`. */
class TermTypeChecker extends Visitor[SMTTerm, Sort, Unit] {
  def visit(e: SMTTerm, a: Unit = ()): Sort = e match {
    case SMTInt(_) => IntSort
    case SMTBool(_) => BoolSort
    case SMTVar(_, s) => s
    case SMTNull | SMTLoc(_) => RefSort
    case SMTRecord(fs) =>
      if (fs.map(_._1).distinct.size != fs.size) throw WrongType(s"repeated label in $e")
      RecordSort(fs.map(f => (f._1, visit(f._2, ()))).sortBy(_._1))
    case SMTProj(r, l) => visit(r, ()) match {
      case RecordSort(fs) => fs.find(_._1 == l).getOrElse(throw WrongType(s"$l is not a label of $r"))._2
      case s => throw WrongType(s"$r is not a record but $s")
    }
    case SMTUnary("-", t) => expect(t, IntSort)
    case SMTUnary("not", t) => expect(t, BoolSort)
    case SMTBinary("+" | "-" | "*" | "/" | "%", l, r) => expect(l, IntSort); expect(r, IntSort)
    case SMTBinary("<" | "<=" | ">" | ">=", l, r) => expect(l, IntSort); expect(r, IntSort); BoolSort
    case SMTBinary("and" | "or" | "=>", l, r) => expect(l, BoolSort); expect(r, BoolSort)
    case SMTBinary("=" | "!=", l, r) => expect(r, visit(l, ())); BoolSort
    case _ => throw WrongType(s"unknown operator in $e")
  }

  private def expect(t: SMTTerm, s: Sort): Sort = {
    val ts = visit(t, ())
    if (ts != s) throw WrongType(s"expected $s for $t, found $ts")
    s
  }
}
