/*
 * Shared setup for the lts tests. It holds a Z3-backed solver built from the smt visitors and one
 * Simulation over it. It also holds a funspec parser and the mutable environments of types,
 * variables and predicates that load fills. The object's initializer loads a list type and four
 * predicates once. a then parses an assertion, expands the predicates loaded so far and types it
 * against those environments.
 */
package funspec.lts

import funspec.TypeChecker
import funspec.assertion._
import funspec.implicits.AssertionImplicits._
import funspec.implicits.ConstraintImplicits._
import funspec.implicits.TransitionImplicits._
import funspec.implicits.TypeImplicits._
import funspec.parser.FunSpecParser
import funspec.ttype.AssertionType
import scalax.ttype.TypeDef
import scalax.util.Env

import scala.collection.mutable.ListBuffer

/** Assertions read by funspec's parser and typed as funspec types them; a simulation over Z3. */
object Lts {
  /**
   * The visitors are declared implicit so the Z3SolverAPI construction in this block can pick them
   * up.
   */
  val solver: scala.smt.SMTSolver = {
    import scala.smt.visitor._
    implicit val tfnv: TermFreeNames = new TermFreeNames
    implicit val ffnv: FormulaFreeNames = new FormulaFreeNames
    implicit val tsv: TermSimplifier = new TermSimplifier
    implicit val fsv: FormulaSimplifier = new FormulaSimplifier
    implicit val tfvv: TermFreeVariables = new TermFreeVariables
    implicit val ffvv: FormulaFreeVariables = new FormulaFreeVariables
    implicit val ttc: TermTypeChecker = new TermTypeChecker
    implicit val ftcv: FormulaTypeChecker = new FormulaTypeChecker
    implicit val tsubv: TermSubstitution = new TermSubstitution
    implicit val fsubv: FormulaSubstitution = new FormulaSubstitution
    new scala.smt.z3.Z3SolverAPI
  }
  implicit val sim: Simulation = new Simulation(solver)
  // Setting the system property lts.debug sends the simulation's trace to standard output.
  if (System.getProperty("lts.debug") != null) sim.setDebugger(new scalax.util.Debugger(System.out))

  /**
   * The parser's free-name, substitution and type-substitution visitors come from funspec's
   * implicits.
   */
  val parser: FunSpecParser = new FunSpecParser {
    def assertion_fnv = afnv
    def assertion_sv = asv
    def assertion_tysv = atysv
  }
  val types = Env[String, TypeDef[AssertionType]]()
  val vars = Env[String, AssertionType]()
  val preds = ListBuffer[LetRecDef]()

  /** Takes type definitions, predicate definitions and declarations. */
  def load(src: String): Unit = parser.parseSimTest(src) match {
    // Items are told apart by value: a TypeDef, a LetRecDef or a (name, type) declaration; any
    // other item throws a MatchError.
    case parser.Success(items, _) => items.foreach(_._1 match {
    case d: TypeDef[AssertionType @unchecked] => types.assoc(d.name, d)
    case p: LetRecDef => preds += p
      case (x: String, t: AssertionType) => vars.assoc(x, t)
    })
    // A parse failure is thrown with the parser's message.
    case f => throw new IllegalArgumentException(f.toString)
  }

  // list and lseg have the same body, and pos and nn differ only in c.val > 0 against c.val >= 0;
  // the simulation tests rely on both.
  load("type node = rec t. ref([val : int, next : t]) x : int, y : ref(int), z : ref(int), w : node " +
    "list(x : node) = let r = unfold[node] x in if r = null then emp else let c = !r in list(c.next) " +
    "lseg(x : node) = let r = unfold[node] x in if r = null then emp else let c = !r in lseg(c.next) " +
    "pos(x : node) = let r = unfold[node] x in if r = null then emp else let c = !r in (c.val > 0 and pos(c.next)) " +
    "nn(x : node) = let r = unfold[node] x in if r = null then emp else let c = !r in (c.val >= 0 and nn(c.next))")

  /** An assertion, its predicates expanded, typed. */
  def a(src: String): Assertion =
    // Predicates are expanded before typing; parseAll(...).get throws if the source does not
    // parse.
    atycv.visit(TypeChecker.expandDefs(parser.parseAll(parser.assertion, src).get, preds.toList), (vars, types))
}
