// Stands in for the outside library `scala.smt` (its Z3 solvers), which can't be had.
package scala.smt.z3

import java.io.{File, OutputStreamWriter}
import scala.collection.mutable
import scala.smt._
import scala.smt.visitor._
import scalax.visitor.FreeNamesVisitor

/** Decides by writing SMT-LIB 2 to the z3 executable at `z3introot` (relative to the working directory). */
class Z3SolverProcess(fs: FormulaSimplifier, ffn: FreeNamesVisitor[Formula], ffv: FormulaFreeVariables,
                      ftc: FormulaTypeChecker, fsub: FormulaSubstitution, z3introot: String)
  extends Z3Solver(fs, ffn, ffv, ftc, fsub) {

  def this(z3introot: String)(implicit fs: FormulaSimplifier, ffn: FreeNamesVisitor[Formula], ffv: FormulaFreeVariables,
                              ftc: FormulaTypeChecker, fsub: FormulaSubstitution) = this(fs, ffn, ffv, ftc, fsub, z3introot)

  private val exe = new File(z3introot).getAbsoluteFile
  if (!exe.canExecute) throw new IllegalArgumentException(s"no z3 executable at $exe")

  protected def satisfiable(f: Formula, vars: List[SMTVar]): Option[Boolean] = {
    val s = new Script
    val assertion = s.formula(f)
    val consts = vars.map(v => s"(declare-const ${v.name} ${s.sortName(v.sort)})\n").mkString
    val lines = run(s"${s.decls}$consts(assert $assertion)\n(check-sat)\n").linesIterator.map(_.trim).filter(_.nonEmpty).toList
    if (lines.exists(_.startsWith("(error"))) None
    else lines.lastOption match {
      case Some("sat") => Some(true)
      case Some("unsat") => Some(false)
      case _ => None
    }
  }

  private def run(text: String): String = {
    val p = new ProcessBuilder(exe.getPath, "-in", "-smt2", s"-T:$timeoutSeconds").redirectErrorStream(true).start()
    val w = new OutputStreamWriter(p.getOutputStream, "UTF-8")
    w.write(text)
    w.close()
    val out = scala.io.Source.fromInputStream(p.getInputStream, "UTF-8").mkString
    p.waitFor()
    out
  }

  /** The script of one check: the record datatypes are declared as the translation meets them. */
  private class Script {
    val decls = new StringBuilder("(declare-datatypes ((Ref 0)) (((null) (loc (loc.idx Int)))))\n")
    private val records = mutable.Map[RecordSort, String]()

    def sortName(s: Sort): String = s match {
      case BoolSort => "Bool"
      case IntSort => "Int"
      case RefSort => "Ref"
      case r: RecordSort => records.getOrElse(r, {
        val fields = r.fields.map(x => (x._1, sortName(x._2)))
        val n = "R" + records.size
        records(r) = n
        decls ++= s"(declare-datatypes (($n 0)) (((|mk$n|${fields.map(x => s" (|$n.${x._1}| ${x._2})").mkString}))))\n"
        n
      })
    }

    def term(t: SMTTerm): String = t match {
      case SMTInt(n) => if (n < 0) s"(- ${-n})" else n.toString
      case SMTBool(b) => b.toString
      case SMTVar(x, _) => x
      case SMTNull => "null"
      case SMTLoc(n) => s"(loc ${term(SMTInt(n))})"
      case SMTRecord(fl) => s"(|mk${sortName(sortOf(t))}|${fl.sortBy(_._1).map(x => " " + term(x._2)).mkString})"
      case SMTProj(r, l) => s"(|${sortName(sortOf(r))}.$l| ${term(r)})"
      case SMTUnary(op, u) => s"($op ${term(u)})"
      case SMTBinary(op, l, r) =>
        val o = op match { case "/" => "div"; case "%" => "mod"; case "!=" => "distinct"; case _ => op }
        s"($o ${term(l)} ${term(r)})"
    }

    def formula(f: Formula): String = f match {
      case BoolFormula(b) => b.toString
      case And(l, r) => s"(and ${formula(l)} ${formula(r)})"
      case Or(l, r) => s"(or ${formula(l)} ${formula(r)})"
      case Imp(l, r) => s"(=> ${formula(l)} ${formula(r)})"
      case Equiv(l, r) => s"(= ${formula(l)} ${formula(r)})"
      case Not(g) => s"(not ${formula(g)})"
      case Relation(op, l, r) => term(SMTBinary(op, l, r))
    }
  }
}
