// Stands in for the outside library `scala.smt` (its Z3 solvers), which can't be had.
package scala.smt.z3

import scala.smt._
import scala.smt.visitor._
import scalax.visitor.{FreeNamesVisitor, WrongType}

/**
 * What both Z3 solvers share: f is valid when `not f` is unsatisfiable. The negation is type
 * checked and simplified (a constant needs no solver); its variables get fresh names that no
 * solver symbol uses, and are declared with their sorts. References are one datatype
 * `Ref = null | loc(Int)`, each record sort a datatype with one constructor and an accessor per label.
 */
abstract class Z3Solver(fs: FormulaSimplifier, ffn: FreeNamesVisitor[Formula], ffv: FormulaFreeVariables,
                        ftc: FormulaTypeChecker, fsub: FormulaSubstitution) extends AbstractSMTSolver {
  val timeoutSeconds = 60

  def checkValidTemp(f: Formula): Option[Boolean] = try {
    fs.visit(ftc.visit(Not(f), ())) match {
      case BoolFormula(b) => Some(!b)
      case g =>
        val vars = ffv.visit(g).toList.sortBy(_.name)
        for (v <- vars.groupBy(_.name).values if v.size > 1) throw WrongType(s"${v.head.name} has sorts ${v.map(_.sort)}")
        val names = ffn.visit(g)
        val p = Iterator.iterate("v_")(_ + "_").find(p => !names.exists(_.startsWith(p))).get
        val fresh = vars.zipWithIndex.map(v => SMTVar(p + v._2, v._1.sort))
        satisfiable(vars.zip(fresh).foldLeft(g)((h, v) => fsub.visit(h, (v._1.name, v._2))), fresh).map(!_)
    }
  } catch {
    case _: Exception => None
  }

  /** Some(true): satisfiable; Some(false): unsatisfiable; None: unknown. */
  protected def satisfiable(f: Formula, vars: List[SMTVar]): Option[Boolean]

  protected def sortOf(t: SMTTerm): Sort = ftc.ttc.visit(t)
}
