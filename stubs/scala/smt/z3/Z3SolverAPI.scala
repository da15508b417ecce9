// Stands in for the outside library `scala.smt` (its Z3 solvers), which can't be had.
package scala.smt.z3

import com.microsoft.z3.{BoolExpr, BoolSort => ZBool, Context, DatatypeSort, Expr, IntSort => ZInt, Status, Version, Sort => ZSort}
import scala.collection.mutable
import scala.smt._
import scala.smt.visitor._
import scalax.visitor.FreeNamesVisitor

/** Decides through the Z3 Java API. */
class Z3SolverAPI()(implicit fs: FormulaSimplifier, ffn: FreeNamesVisitor[Formula], ffv: FormulaFreeVariables,
                    ftc: FormulaTypeChecker, fsub: FormulaSubstitution) extends Z3Solver(fs, ffn, ffv, ftc, fsub) {
  // Loads the natives now, so a solver that can't run fails when it is built.
  Version.getFullVersion

  protected def satisfiable(f: Formula, vars: List[SMTVar]): Option[Boolean] = Z3SolverAPI.synchronized {
    Z3SolverAPI.check(f, vars, sortOf, timeoutSeconds)
  }
}

/** One context and solver for all checks (each check between a push and a pop): a new Z3 solver costs far more than a check. */
object Z3SolverAPI {
  private lazy val ctx = new Context()
  private lazy val solver = ctx.mkSimpleSolver()
  private lazy val ref = ctx.mkDatatypeSort[AnyRef]("Ref", Array(ctx.mkConstructor[AnyRef]("null", "is_null", null, null, null),
    ctx.mkConstructor[AnyRef]("loc", "is_loc", Array("loc.idx"), Array[ZSort](ctx.getIntSort), null)))
  private val records = mutable.Map[RecordSort, DatatypeSort[AnyRef]]()

  private def check(f: Formula, vars: List[SMTVar], sortOf: SMTTerm => Sort, timeoutSeconds: Int): Option[Boolean] = {
    val params = ctx.mkParams()
    params.add("timeout", timeoutSeconds * 1000)
    solver.setParameters(params)
    solver.push()
    try {
      solver.add(new Encoder(vars, sortOf).formula(f))
      solver.check() match {
        case Status.SATISFIABLE => Some(true)
        case Status.UNSATISFIABLE => Some(false)
        case _ => None
      }
    } finally solver.pop()
  }

  private class Encoder(vars: List[SMTVar], sortOf: SMTTerm => Sort) {
    private val consts = vars.map(v => v.name -> ctx.mkConst(v.name, sort(v.sort))).toMap

    def sort(s: Sort): ZSort = s match {
      case BoolSort => ctx.getBoolSort
      case IntSort => ctx.getIntSort
      case RefSort => ref
      case r: RecordSort => records.getOrElse(r, {
        val fields = r.fields.map(x => sort(x._2)).toArray
        val n = "R" + records.size
        val d = ctx.mkDatatypeSort[AnyRef](n, Array(ctx.mkConstructor[AnyRef]("mk" + n, "is_" + n, r.fields.map(n + "." + _._1).toArray, fields, null)))
        records(r) = d
        d
      })
    }

    private def record(t: SMTTerm): DatatypeSort[AnyRef] = sort(sortOf(t)).asInstanceOf[DatatypeSort[AnyRef]]
    private def int(t: SMTTerm) = term(t).asInstanceOf[Expr[ZInt]]
    private def bool(t: SMTTerm) = term(t).asInstanceOf[Expr[ZBool]]

    def term(t: SMTTerm): Expr[_ <: ZSort] = t match {
      case SMTInt(n) => ctx.mkInt(n.toString)
      case SMTBool(b) => ctx.mkBool(b)
      case SMTVar(x, _) => consts(x)
      case SMTNull => ctx.mkApp(ref.getConstructors()(0))
      case SMTLoc(n) => ctx.mkApp(ref.getConstructors()(1), ctx.mkInt(n))
      case SMTRecord(fl) => ctx.mkApp(record(t).getConstructors()(0), fl.sortBy(_._1).map(x => term(x._2)): _*)
      case SMTProj(r, l) =>
        val RecordSort(fl) = sortOf(r)
        ctx.mkApp(record(r).getAccessors()(0)(fl.indexWhere(_._1 == l)), term(r))
      case SMTUnary("-", u) => ctx.mkUnaryMinus(int(u))
      case SMTUnary(_, u) => ctx.mkNot(bool(u))
      case SMTBinary(op, l, r) => op match {
        case "+" => ctx.mkAdd[ZInt](int(l), int(r))
        case "-" => ctx.mkSub[ZInt](int(l), int(r))
        case "*" => ctx.mkMul[ZInt](int(l), int(r))
        case "/" => ctx.mkDiv[ZInt](int(l), int(r))
        case "%" => ctx.mkMod(int(l), int(r))
        case "<" => ctx.mkLt(int(l), int(r))
        case "<=" => ctx.mkLe(int(l), int(r))
        case ">" => ctx.mkGt(int(l), int(r))
        case ">=" => ctx.mkGe(int(l), int(r))
        case "and" => ctx.mkAnd(bool(l), bool(r))
        case "or" => ctx.mkOr(bool(l), bool(r))
        case "=>" => ctx.mkImplies(bool(l), bool(r))
        case "=" => ctx.mkEq(term(l).asInstanceOf[Expr[ZSort]], term(r).asInstanceOf[Expr[ZSort]])
        case "!=" => ctx.mkNot(ctx.mkEq(term(l).asInstanceOf[Expr[ZSort]], term(r).asInstanceOf[Expr[ZSort]]))
      }
    }

    def formula(f: Formula): BoolExpr = f match {
      case BoolFormula(b) => ctx.mkBool(b)
      case And(l, r) => ctx.mkAnd(formula(l), formula(r))
      case Or(l, r) => ctx.mkOr(formula(l), formula(r))
      case Imp(l, r) => ctx.mkImplies(formula(l), formula(r))
      case Equiv(l, r) => ctx.mkIff(formula(l), formula(r))
      case Not(g) => ctx.mkNot(formula(g))
      case Relation(op, l, r) => term(SMTBinary(op, l, r)).asInstanceOf[BoolExpr]
    }
  }
}

/** Stands in for a remote solver service: it decides locally, through the API solver. */
class Z3SolverWeb()(implicit fs: FormulaSimplifier, ffn: FreeNamesVisitor[Formula], ffv: FormulaFreeVariables,
                    ftc: FormulaTypeChecker, fsub: FormulaSubstitution) extends SMTSolver {
  private val local = new Z3SolverAPI
  def checkValidTemp(f: Formula): Option[Boolean] = local.checkValidTemp(f)
}
