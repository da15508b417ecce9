/*
 * Command-line front end for ImProVe. It builds the CLI and parser, picks a Z3 backend, and runs
 * each parsed element of a source. preStart must run first: it creates the solver, the Simulation
 * on top of it and the Verification on top of that. runProgram threads three values through
 * successive calls: type definitions, variable types and predicate definitions. It type-checks
 * programs, verifies pre/program/post triples against those values, and returns the updated triple
 * for the next call.
 */
package improve.main

import java.text.SimpleDateFormat
import java.util.Calendar

import funspec.TypeChecker
import funspec.TypeChecker.expandDefs
import funspec.assertion.{Assertion, LetRecDef, Term}
import funspec.implicits.AssertionImplicits._
import funspec.implicits.ConstraintImplicits._
import funspec.implicits.TransitionImplicits._
import funspec.lts.Simulation
import improve.implicits.ProgramImplicits._
import improve.implicits.TypeImplicits._
import improve.parser.ImProVeParser
import improve.program._
import improve.ttype.ProgramType
import improve.verification.Verification

import scala.smt.SMTSolver
import scala.smt.visitor._
import scala.smt.z3.{Z3SolverAPI, Z3SolverProcess}
import scala.collection.mutable.ListBuffer
import scala.reflect.runtime.universe.typeOf
import org.rogach.scallop.{ScallopOption => Opt, flagConverter}
import scalax.sys.SystemUtils.{FileNameExtensionFilter => FilterFT, _}
import scalax.ttype.TypeDef
import scalax.util.{Env, Environment, Level}
import scalax.visitor.{FreeNamesVisitor, SubstitutionVisitor}

object ImProVe {
  val improveFileNameExtensionFilter = new FilterFT("ImProVe file", "imp")
  type TENVElem = (String,ProgramType)

  /**
   * The run state is the triple of environments; makeArgumentsForRun supplies the empty starting
   * triple and runProgram hands back its updated copy.
   */
  class ImProVeCLI(args : Seq[String]) extends
    scalax.cli.PLangCLI[
      ImProVeParser,
      Unit,
      (
        Environment[String, TypeDef[ProgramType]],
        Environment[String, ProgramType],
        ListBuffer[LetRecDef]
      )
      ](args)(improveFileNameExtensionFilter) {

    override def getPLangName = "ImProVe"
    override def getExecName = "improve"

    def makeArgumentsForRun = (
      Env[String, TypeDef[ProgramType]](),
      Env[String, ProgramType](),
      ListBuffer[LetRecDef]()
    )

    def startTest(
      parser : ImProVeParser,
      start : String,
      quit : String
    ) : Unit = println("Test mode....", Level.INFO)

    def matchOtherOptions = false
    def startOtherOptions(
      parser : ImProVeParser,
      start : String,
      quit : String
    ) : Unit = {}

    /**
     * These stay uninitialised until the class body assigns them near its end, so preStart, which
     * reads them, is only usable after construction finishes.
     */
    var process : Opt[Boolean] = _
    var api : Opt[Boolean] = _

    /**
     * These stay null until preStart runs; runProgram dereferences verification for triples, so
     * running a triple before preStart would fail.
     */
    var simulation : Simulation = null
    var verification : Verification = null
    /**
     * The same debugger, when one is given, is attached to both the simulation and the
     * verification so both report to it.
     */
    def preStart = {
      val solver = initSolver(process(), api())
      simulation = new Simulation(solver)(
        asimplifier,
        afnv,
        abnlv,
        anv,
        asv,
        unifier,
        alphaEqChecker,
        tfnv,
        transfnv,
        transsimplifier,
        csimplifier,
        cfnv
      )
      verification = new Verification(simulation)
      debuggerOpt.foreach { x =>
        simulation.setDebugger(x)
        verification.setDebugger(x)
      }
    }

    def postStart = {}

    def runProgram(
      parser : ImProVeParser,
      source : String,
      extra : (
        Environment[String, TypeDef[ProgramType]],
        Environment[String, ProgramType],
        ListBuffer[LetRecDef]
      )
    ) = {
      // These are vars because Clear rebinds the environments and every binding is followed by
      // beginScope; the final values are returned as the next run's state.
      var (mydenv,mytenv,mypenv) = extra
      parser.parseProgramTest(source) match {
        // Each element has its own try, so an error is printed and processing moves on to the
        // remaining elements.
        case parser.Success(pelems,rest) => pelems.foreach{ pelem => try {
          val (elem,tag) = pelem
          (elem match {
            // Type arguments are erased at runtime, so the pattern alone cannot tell
            // TypeDef[ProgramType] apart; the guard checks the parser's type tag instead.
            case d : TypeDef[ProgramType] if tag.tpe <:< typeOf[TypeDef[ProgramType]] =>
              TypeDef.checkTypeDef(mydenv, d)
              mydenv.assoc(d.name, d)
              mydenv = mydenv.beginScope
            case f : LetRecDef => mypenv.append(f)

            // Only type definitions and variable types can be cleared; predicate definitions
            // collected in mypenv persist.
            case c : parser.Clear =>
              if (c.types) mydenv = Env[String, TypeDef[ProgramType]]()
              if (c.vars) mytenv = Env[String, ProgramType]()
            case s : parser.Show =>
              if (s.types) {
                println("Type Definitions")
                println(mydenv)
              }
              if (s.vars) {
                println("Variable Types")
                println(mytenv)
              }

            // The declared type is checked against the known type definitions before the variable
            // is bound.
            case t : TENVElem if tag.tpe <:< typeOf[TENVElem] =>
              TypeDef.checkType(mydenv, t._2)
              mytenv.assoc(t._1,t._2)
              mytenv = mytenv.beginScope

            // The local declarations are bound one per scope on top of mytenv, so they never leak
            // into the returned state.
            case t : (List[TENVElem],Program) if tag.tpe <:< typeOf[(List[TENVElem],Program)] =>
              var localTEnv = mytenv.beginScope
              val localDEnv = mydenv.beginScope
              t._1.foreach{ y =>
                localTEnv.assoc(y._1, y._2)
                localTEnv = localTEnv.beginScope
              }
              ptycv.visit(t._2,(localTEnv, localDEnv))

            // Predicate definitions are expanded in the pre- and postcondition and in every loop
            // invariant, and all three are type-checked in the same local scopes before
            // verification.
            case t : (Assertion,Program,Assertion) if tag.tpe <:< typeOf[(Assertion,Program,Assertion)] =>
              val localTEnv = mytenv.beginScope
              val localDEnv = mydenv.beginScope
              val npre = atycv.visit(expandDefs(t._1,mypenv.toList)(asv, afnv),(localTEnv,localDEnv))
              val nx = ptycv.visit(expandInvariants(t._2,mypenv.toList,asv,afnv),(localTEnv, localDEnv))
              val npost = atycv.visit(expandDefs(t._3,mypenv.toList)(asv, afnv),(localTEnv,localDEnv))
              val res = verification.verify(npre, nx, npost)
              println(if (res)
                "The program complies to the specification"
              else
                "The program does not comply to the specification", Level.INFO
              )
              // The raw Boolean result is also printed after the message.
              println(res)

            // A bare program is only type-checked in throwaway scopes; nothing is verified or
            // kept.
            case p : Program =>
              val localTEnv = mytenv.beginScope
              val localDEnv = mydenv.beginScope
              ptycv.visit(p,(localTEnv, localDEnv))
          }) : Unit
        } catch {
          case e : Exception => println(getErrorFromException(e), Level.ERROR)
        }}
        case no : parser.NoSuccess => {
          println(getErrorFromParser(no), Level.ERROR)
        }
      }
      ((),(mydenv,mytenv,mypenv))
    }

    // Expands the predicate definitions used in loop invariants
    def expandInvariants(
      p : Program,
      penv : List[LetRecDef],
      sv : SubstitutionVisitor[Assertion, Term],
      fnv : FreeNamesVisitor[Assertion]
    ) : Program = (p match {
      // Rebuilds the program tree unchanged except for While invariants; setPos copies the source
      // position so later errors still point at the original text.
      case Skip => Skip
      case SeqComp(p1,p2) => SeqComp(
        expandInvariants(p1,penv,sv,fnv),
        expandInvariants(p2,penv,sv,fnv)
      )
      case If(cond,p1,p2) => If(
        cond,
        expandInvariants(p1,penv,sv,fnv),
        expandInvariants(p2,penv,sv,fnv)
      )
      // Only the invariant is expanded; the loop condition is kept as is.
      case While(cond,inv,px) => While(
        cond,
        TypeChecker.expandDefs(inv, penv)(sv, fnv),
        expandInvariants(px,penv,sv,fnv)
      )
      case Let(x,e,px) => Let(
        x,e,
        expandInvariants(px,penv,sv,fnv)
      )
      case LetDeref(x,y,px) => LetDeref(
        x,y,
        expandInvariants(px,penv,sv,fnv)
      )
      case LetAlloc(x,e,px) => LetAlloc(
        x,e,
        expandInvariants(px,penv,sv,fnv)
      )
      case Assign(x,e) => Assign(x,e)
      // Any other constructor throws, and runProgram's per-element handler reports it.
      case _ => throw new Exception(s"Program $p not supported")
    }).setPos(p.pos)

      
    /**
     * Used by initSolver to refuse unknown platforms before choosing a Z3 binary.
     */
    def osIsSupported: Boolean = isMac || isWin || isUnix
    def archIsSupported: Boolean = is64Bit || is32Bit

    /**
     * Builds the term and formula visitors every backend needs, then picks a backend: api when
     * forced, process when forced or on 32-bit, otherwise the API with a fallback to the process.
     */
    def initSolver(forceProcess : Boolean, forceApi : Boolean) : SMTSolver = {
      if (!osIsSupported || !archIsSupported)
        throw new Exception(
          s"Operating System not supported: $osName ($osArch)"
        )

      val tfnv = new TermFreeNames
      val ffnv = new FormulaFreeNames()(tfnv)
      val tsv = new TermSimplifier
      val fsv = new FormulaSimplifier()(tsv, ffnv)
      val tfvv = new TermFreeVariables
      val ffvv = new FormulaFreeVariables()(tfvv)
      val ttc = new TermTypeChecker
      val ftcv = new FormulaTypeChecker()(ttc)
      val tsubv = new TermSubstitution
      val fsubv = new FormulaSubstitution()(tsubv, tfnv)

      // Windows is the default binary; Unix is tested before Mac, so a platform reporting both
      // gets the Unix binary.
      var bin = "z3_win"
      if (isUnix) bin = "z3_unix"
      else if (isMac) bin = "z3_mac"

      try {
        if (forceApi) {
          println("Initializing SMT Solver: Z3SolverAPI", Level.INFO)
          new Z3SolverAPI()(fsv, ffnv, ffvv, ftcv, fsubv)
        } else if (forceProcess || is32Bit) {
          println("Initializing SMT Solver: Z3SolverProcess", Level.INFO)
          new Z3SolverProcess(fsv, ffnv, ffvv, ftcv, fsubv, s"z3bin/$bin")
        } else {
          try {
            println("Initializing SMT Solver: Z3SolverAPI", Level.INFO)
            new Z3SolverAPI()(fsv, ffnv, ffvv, ftcv, fsubv)
          } catch {
            // UnsatisfiedLinkError is an Error rather than an Exception, so it is listed
            // separately to catch failures loading the native Z3 library.
            case _ : Exception | _ : UnsatisfiedLinkError => {
              println("Failed to Initialize SMT Solver: Z3SolverAPI", Level.INFO)
              println("Falling back to Z3SolverProcess", Level.INFO)
              println("Initializing SMT Solver: Z3SolverProcess", Level.INFO)
              new Z3SolverProcess(fsv, ffnv, ffvv, ftcv, fsubv, s"z3bin/$bin")
            }
          }
        }
      }
    }

    process = opt[Boolean] (
      "process",
      descr = "Force smt process usage"
    )
    api = opt[Boolean] (
      "api",
      descr = "Force smt api usage"
    )
    // The two backend flags cannot both be given, and test mode rejects either flag and every
    // input option.
    mutuallyExclusive(api,process)
    conflicts(test, List(api,fileInteractive,files,interactive,process))
  }

  def main(args : Array[String]) = {
    val cli = new ImProVeCLI(args) {
      // Version data may be null, in which case the short version is skipped and the version model
      // gets None.
      if (Version.version != null) shortVersion(Version.version)
      version(getVersionModel(
        if (Version.version == null) None else Some(Version.version),
        { if (Version.date != null) {
          val cal = Calendar.getInstance();
          // The date must be in yyyy-MM-dd form; any other text makes parse throw, which aborts
          // startup.
          cal.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(Version.date))
          Some(cal)
        } else None }
      ))
      banner(getBannerModel(None))
      footer(getFooterModel(Some(
        s"An $pLangName program is composed by a sequence (possibly empty) of type definitions,\n" +
        "predicate definitions or triples (pre-condition, imperative program and post-condition)"
      )))
    }
    // The parser is given the assertion substitution, free-name and type-substitution visitors it
    // uses while building terms.
    val parser = new ImProVeParser {
      def assertion_sv = asv
      def assertion_fnv = afnv
      def assertion_tysv = funspec.implicits.TypeImplicits.atysv
      def program_tysv = tysv
    }

    cli.start(parser)
  }
}
