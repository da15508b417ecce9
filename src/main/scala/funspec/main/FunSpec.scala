/*
 * Entry point for the FunSpec command-line tool: `main` configures version, banner and footer
 * text, builds a `FunSpecParser` wired to the assertion visitors, and hands control to the CLI.
 * `FunSpecCLI.preStart` picks a Z3 solver and wraps it in a `Simulation`. `runProgram` then walks
 * each parsed element, threading three environments between runs: variable types, type definitions
 * and recursive predicate definitions. `checkProgram` type-checks both sides of an assertion pair
 * and evaluates the requested implications or equivalence. A failure in one element is printed and
 * does not stop the rest.
 */
package funspec.main

import java.text.SimpleDateFormat
import java.util.Calendar

import funspec.TypeChecker
import funspec.assertion._
import funspec.implicits.AssertionImplicits._
import funspec.implicits.ConstraintImplicits._
import funspec.implicits.TermImplicits._
import funspec.implicits.TransitionImplicits._
import funspec.implicits.TypeImplicits._
import funspec.lts.{PatternSimNodeState, _}
import funspec.parser.FunSpecParser
import funspec.ttype.AssertionType
import org.rogach.scallop.ScallopConf
import scalax.cli.PLangCLI
import scalax.exception.ScalaException
import scalax.sys.SystemUtils.{FileNameExtensionFilter, is32Bit, is64Bit, isMac, isUnix, isWin}
import scalax.ttype.TypeDef
import scalax.util.{Env, Environment, Level, Pattern}

import scala.collection.mutable.{HashMap, ListBuffer}
import scala.reflect.runtime.universe.{typeOf, TypeTag}
import scala.smt.{AbstractSMTSolver, SMTSolver}
import scala.smt.visitor._
import scala.smt.z3.{Z3SolverAPI, Z3SolverProcess, Z3SolverWeb}

object FunSpec {

  /**
   * Extension filter passed to `PLangCLI`, so files ending in `.fsp` are recognised as FunSpec
   * sources.
   */
  val funspecFileNameExtensionFilter = new FileNameExtensionFilter("FunSpec file", "fsp")

  def main(args: Array[String]) : Unit = {
    val cli = new FunSpecCLI(args) {
      // The short version is only registered when a version string exists; otherwise Scallop keeps
      // its default.
      if(Version.version != null) shortVersion(Version.version)
      version(getVersionModel(
        if(Version.version == null) None else Some(Version.version),
        if(Version.date == null) None else {
          val calendar = Calendar.getInstance()
          // The build date must be in `yyyy-MM-dd` form; anything else makes
          // `SimpleDateFormat.parse` throw a `ParseException` during CLI setup.
          calendar.setTime((new SimpleDateFormat("yyyy-MM-dd")).parse(Version.date))
          Some(calendar)
        }
      ))
      banner(getBannerModel(None))
      footer(getFooterModel(Some(s"A $pLangName program is composed by a sequence " +
        "(possibly empty) of type definitions,\n" +
        "predicate definitions or " +
        "implications/equivalences between assertions")))
    }
    // The parser's three assertion visitor hooks are bound to `afnv`, `asv` and `atysv`, which
    // come from the wildcard-imported implicits.
    val parser : FunSpecParser = new FunSpecParser { self =>
      override def assertion_fnv = afnv
      override def assertion_sv = asv
      override def assertion_tysv = atysv
    }
    cli.start(parser)
  }

  /**
   * The CLI's run state is the triple (variable type environment, type definition environment,
   * predicate definitions), returned by each `runProgram` and fed into the next.
   */
  class FunSpecCLI(args: Seq[String]) extends PLangCLI[FunSpecParser, Unit, (Environment[String,AssertionType], Environment[String, TypeDef[AssertionType]], ListBuffer[LetRecDef])](args)(funspecFileNameExtensionFilter) { self : ScallopConf =>

    /**
      * The underlying programming language name
      *
      * @return the name
      */
    override def getPLangName: String = "FunSpec"

    /**
      * The name of the executable
      *
      * @return the name
      */
    override def getExecName: String = "funspec"

    override type ArgumentType = (Environment[String,AssertionType], Environment[String, TypeDef[AssertionType]], ListBuffer[LetRecDef])

    /**
     * Every session starts with all three environments empty.
     */
    override def makeArgumentsForRun : ArgumentType = (Env(), Env(), ListBuffer())

    override type ParserType = FunSpecParser

    /**
     * Writes a tiny program to a temporary `.fsp` file and runs it like a user file. The program
     * declares `x:int`, then pairs `x >= 0` with `x + 1 > 0`, expecting `==>`, `<==` and `===` all
     * to be true.
     */
    def startTest(parser : FunSpecParser, start : String, quit : String) : Unit = {
      println("Executing Test....", Level.INFO)

      val tmpFile = java.io.File.createTempFile("smt_test", ".fsp")
      // The temporary file is removed when the JVM exits, not right after the run.
      tmpFile.deleteOnExit()

      val out = new java.io.PrintWriter(new java.io.FileOutputStream(tmpFile))
      out.println("/** GENERATED TEST **/")
      out.println("x:int")
      out.println()
      out.println("x >= 0")
      out.println()
      out.println("==>@true, <==@true, ===@true")
      out.println()
      out.println("x + 1 > 0")
      out.flush()
      out.close()

      startFile(parser, tmpFile)
    }

    /**
      * Match and run additional options specific to the concrete Cli Class
      *
      * @return true iff there was a matching option
      */
    override def matchOtherOptions = false

    /**
      * Run additional options specific to the programming language.
      * @param parser the parser used by the interpreter
      * @param start the starting symbol used by the parser
      * @param quit the quit command
      */
    def startOtherOptions(parser : FunSpecParser, start : String, quit : String) : Unit = {}

    /**
     * Boolean flags that force a solver backend; they are read once, in `preStart`.
     */
    val process = opt[Boolean]("process", descr = "Force smt process usage")
    val api = opt[Boolean]("api", descr = "Force smt api usage")

    mutuallyExclusive(api, process)

    /**
      * Incompatible options
      */
    conflicts(test, List(fileInteractive, files, interactive, stdin, process, api))

    /**
     * Null until `preStart` runs; `runProgram` reads it, so `preStart` must come first.
     */
    var simulation : Simulation = null

    /**
      * Run before the start of the application
      */
    override def preStart : Unit = {
      val solver = initSolver(process.apply(), api.apply())
      simulation = new Simulation(solver)
      debuggerOpt.foreach(simulation.setDebugger(_))
    }

    /**
      * Run after the start of the application
      */
    override def postStart : Unit = {}

    def runProgram(parser : FunSpecParser, source : String, extra : ArgumentType) : (Unit, ArgumentType) = {
      // `var`s so the clear command and the per-binding `beginScope` calls can rebind the
      // environments that are returned at the end.
      var (mytenv, mydenv, mypenv) = extra

      val parserResult = parser.parseSimTest(source)
      val sim = simulation

      // Generic types are erased at runtime, so each typed case also checks the element's
      // `TypeTag`. Without the tag guard, any tuple would match the first tuple pattern.
      def matchElem(elem : Any, tag : TypeTag[_]) : Unit = {
        try {
          elem match {
            case tdef : TypeDef[AssertionType] if tag.tpe <:< typeOf[TypeDef[AssertionType]] =>
              TypeDef.checkTypeDef(mydenv, tdef)
              // The definition is checked against the current type environment before being bound,
              // then a new scope is opened on top of it.
              mydenv.assoc(tdef.name, tdef)
              mydenv = mydenv.beginScope()
            case p : LetRecDef =>
              LetRecDef.checkLetRecDef(mytenv, mydenv, mypenv, p)
              mypenv.append(p)
            // Clearing replaces the chosen environments with empty ones; predicate definitions in
            // `mypenv` are kept.
            case parser.SimClear(ctypes, cvars) =>
              if(ctypes)
                mydenv = Env()
              if(cvars)
                mytenv = Env()
            case parser.SimShow(ctypes, cvars) =>
              if(ctypes) {
                println("Type Definitions")
                println(mydenv)
              }
              if(cvars) {
                println("Variable Types")
                println(mytenv)
              }
            // A variable declaration: its type is validated against the known type definitions,
            // then bound in the persistent variable environment.
            case x : (String, AssertionType) if tag.tpe <:< typeOf[(String, AssertionType)] =>
              TypeDef.checkType(mydenv, x._2)
              mytenv.assoc(x._1, x._2)
              mytenv = mytenv.beginScope()
            // Local declarations are bound in a scope opened from `mytenv` without rebinding
            // `mytenv`, so they are visible only to this check. Each binding gets its own new
            // scope layer.
            case x : (List[(String, AssertionType)], (Assertion, List[(String, Option[Boolean])], Assertion)) if tag.tpe <:< typeOf[(List[(String, AssertionType)], (Assertion, List[(String, Option[Boolean])], Assertion))] =>
              var localTEnv = mytenv.beginScope()
              val localDEnv = mydenv.beginScope()
              x._1.foreach(y => {
                localTEnv.assoc(y._1, y._2)
                localTEnv = localTEnv.beginScope()
              })
              checkProgram((localTEnv, localDEnv, mypenv), x._2)(sim)
            case x : (Assertion, List[(String, Option[Boolean])], Assertion) if tag.tpe <:< typeOf[(Assertion, List[(String, Option[Boolean])], Assertion)] =>
              val localTEnv = mytenv.beginScope()
              val localDEnv = mydenv.beginScope()
              checkProgram((localTEnv, localDEnv, mypenv), x)(sim)
            // Elements matching no case are echoed to standard error.
            case _ =>
              System.err.println(elem)
          }
        } catch {
          // Catches every `Throwable`, including the `AssertionError` from a failed expectation
          // and a `MatchError` from an unknown operator, so the loop continues with the next
          // element.
          case ex : Throwable =>
            println(getErrorFromException(ex), Level.ERROR);
        }
      }

      parserResult match {
        case x : parser.Success[List[(Any, TypeTag[_])]] =>
          x.result.foreach(elem => matchElem(elem._1, elem._2))
        case ns : parser.NoSuccess =>
          println(getErrorFromParser(ns), Level.ERROR)
      }
      ((), (mytenv, mydenv, mypenv))
    }

    /**
     * Predicate definitions are expanded into each side, then both sides are type-checked with
     * `atycv` against the local environments. The relations are evaluated on the resulting
     * assertions.
     */
    def checkProgram(envs : (Environment[String, AssertionType],
                             Environment[String, TypeDef[AssertionType]],
                             scala.collection.mutable.ListBuffer[LetRecDef]),
                     x : (Assertion, List[(String, Option[Boolean])], Assertion))(implicit sim : Simulation) : Unit = {
      val (localTEnv, localDEnv, mypenv) = envs
      val nleft = atycv.visit(TypeChecker.expandDefs(x._1, mypenv.toList), (localTEnv, localDEnv))
      val nright = atycv.visit(TypeChecker.expandDefs(x._3, mypenv.toList), (localTEnv, localDEnv))

      // Each entry is an (operator, optional expected result) pair. For example, `("<==",
      // Some(true))` evaluates `nright ==> nleft` and fails if that is false. Operators other than
      // the three listed raise a `MatchError`.
      x._2.foreach(y => {
        y._1 match {
          case "==>"  =>
            val result = nleft ==> nright
            println(s"$nleft ==> $nright: $result")
            if(y._2.isDefined)
              // The failure message is positioned at the left assertion, whichever relation
              // failed.
              assert(y._2.get == result, ScalaException.getPositionalMessage(x._1, s"expected ${y._2.get} found $result"))
          case "<==" =>
            val result = nright ==> nleft
            println(s"$nright ==> $nleft: $result")
            if(y._2.isDefined)
              assert(y._2.get == result, ScalaException.getPositionalMessage(x._1, s"expected ${y._2.get} found $result"))
          case "===" =>
            val result = nleft === nright
            println(s"$nleft === $nright: $result")
            if(y._2.isDefined)
              assert(y._2.get == result, ScalaException.getPositionalMessage(x._1, s"expected ${y._2.get} found $result"))
        }
      })
    }

    /**
     * Runs the implication pattern simulation and takes the first state after `StartNode`. It
     * enumerates every path from there to a leaf and groups the leaf states by pattern. Each
     * pattern in the starting left assertion is then replaced by an assertion built from its
     * group.
     */
    def guessAssertion(sim : Simulation, nleft : Assertion, nright : Assertion) : Assertion = {
      val impPair = sim.impliesImpPattern(nleft, nright)
      // `head` throws if the start node has no successor.
      val node = impPair._2.get(StartNode).diSuccessors.head
      val map = HashMap[Pattern, ListBuffer[SimulationEntry]]()
      val others = ListBuffer[SimulationEntry]()

      // All paths from the given node down to a node without successors
      def getTraces(node: impPair._2.NodeT): Set[List[impPair._2.NodeT]] = {
        val succs = node.diSuccessors
        if (succs.isEmpty) Set(List(node))
        else succs.flatMap(succ => getTraces(succ).map(node :: _))
      }

      getTraces(node).foreach(trace => {
        println(trace)
        val last = impPair._2.Node.toValue(trace.last)
        // If the pattern is already mapped, its buffer is reused. Otherwise this new empty buffer
        // is stored in the map first, so the append below updates the map entry either way.
        var list = ListBuffer[SimulationEntry]()
        last match {
          case y : PatternSimNodeState =>
            val x = y.p
            val simState = y.node
            val xValueOpt = map.get(x)
            xValueOpt match {
              case Some(xValue) =>
                list = xValue
              case _ =>
                map.put(x, list)
            }
            list += simState
          case y : PatternInvalidNodeState =>
            val x = y.p
            val invalidState = y.node
            val xValueOpt = map.get(x)
            xValueOpt match {
              case Some(xValue) =>
                list = xValue
              case _ =>
                map.put(x, list)
            }
            list += invalidState
          case _ =>
            // Leaves that are not pattern states are collected separately and not used in the
            // rebuilt assertion.
            others += last
        }
      })

      // Only a `SimNodeState` is handled; any other value raises a `MatchError`.
      impPair._2.Node.toValue(node) match {
        case SimNodeState(state) =>
          var updatedLeft : Assertion = state._3
          for ((p, l) <- map) {
            val newAssertion = makeAssertion(p, l)
            // `apsv` substitutes each occurrence of pattern `p` in the assertion with the
            // generated one.
            updatedLeft = sim.apsv.visit(updatedLeft, (p, newAssertion))
          }
          updatedLeft
      }
    }

    /**
     * Folds the entries into nested `If` terms that end in `false`. Iterating in reverse puts the
     * first entry outermost. Example: for entries [e1, e2] the result is `If(c1, a1, If(c2, a2,
     * false))`. A simulation state contributes its `_4` constraints and-ed with `_5`; an invalid
     * state contributes `false`. Other entries are skipped.
     */
    def makeAssertion(pattern: Pattern, list: ListBuffer[SimulationEntry]) : Assertion = {
      var result : Assertion = BoolAssertion(false)
      list.reverseIterator.foreach({
        case SimNodeState(s) =>
          result = If(Constraint2Term(ConstraintSet2ConstraintAnd(s._1)),
            And(Constraint2Assertion(ConstraintSet2ConstraintAnd(s._4)), s._5), result)
        case InvalidNodeState(s) =>
          result = If(Constraint2Term(ConstraintSet2ConstraintAnd(s._1)), BoolAssertion(false), result)
        case _ =>
      })
      result
    }

    override def osIsSupported : Boolean = isMac || isWin || isUnix

    override def archIsSupported : Boolean = is64Bit || is32Bit

    /**
     * The implicit visitors are in scope for the solver constructors below.
     */
    def initSolver(forceProcess: Boolean, forceApi : Boolean)  : SMTSolver = {
      implicit val tfnv : TermFreeNames = new TermFreeNames
      implicit val ffnv : FormulaFreeNames = new FormulaFreeNames
      implicit val tsv : TermSimplifier = new TermSimplifier
      implicit val fsv : FormulaSimplifier = new FormulaSimplifier
      implicit val tfvv : TermFreeVariables = new TermFreeVariables
      implicit val ffvv : FormulaFreeVariables = new FormulaFreeVariables
      implicit val ttc : TermTypeChecker = new TermTypeChecker
      implicit val ftcv : FormulaTypeChecker = new FormulaTypeChecker
      implicit val tsubv : TermSubstitution = new TermSubstitution
      implicit val fsubv : FormulaSubstitution = new FormulaSubstitution
      if(osIsSupported && archIsSupported) {
        // Binary name defaults to Windows. Unix is tested before Mac, so a system reporting both
        // gets `z3_unix`. The binary is looked up under `z3bin/`.
        var bin : String = "z3_win"
        if(isUnix)
          bin = "z3_unix"
        else if (isMac)
          bin = "z3_mac"
        val solver: AbstractSMTSolver =
          // Priority: a forced API, then a process if forced or on a 32-bit JVM. Otherwise the API
          // is tried first and the process is the fallback.
          if(forceApi) {
            println("Initializing SMT Solver: Z3SolverAPI", Level.INFO)
            new Z3SolverAPI
          }
          else if(forceProcess || is32Bit)  {
            println("Initializing SMT Solver: Z3SolverProcess", Level.INFO)
            new Z3SolverProcess(z3introot = s"z3bin/$bin")
          }
          else {
            try {
              println("Initializing SMT Solver: Z3SolverAPI", Level.INFO)
              new Z3SolverAPI
            }
            catch {
              case ex: Exception =>
                println("Failed to Initialize SMT Solver: Z3SolverAPI", Level.INFO)
                println("Falling back to Z3SolverProcess", Level.INFO)
                println("Initializing SMT Solver: Z3SolverProcess", Level.INFO)
                new Z3SolverProcess(z3introot = s"z3bin/$bin")
              // `UnsatisfiedLinkError` is an `Error`, not an `Exception`, so it needs its own case
              // to cover a failed native library load.
              case jlw: UnsatisfiedLinkError =>
                println("Failed to Initialize SMT Solver: Z3SolverAPI", Level.INFO)
                println("Falling back to Z3SolverProcess", Level.INFO)
                println("Initializing SMT Solver: Z3SolverProcess", Level.INFO)
                new Z3SolverProcess(z3introot = s"z3bin/$bin")
            }
          }
        solver
      }
      else {
        // On an unsupported OS or architecture, the web solver is used instead of a local Z3.
        new Z3SolverWeb
      }
    }
  }
}
