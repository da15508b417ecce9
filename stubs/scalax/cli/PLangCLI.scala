// Stand-in for the command-line part of the outside library `scalax`, which can't be had.
package scalax.cli

import java.io.File
import java.util.Calendar

import org.rogach.scallop.ScallopConf
import scalax.sys.SystemUtils.FileNameExtensionFilter
import scalax.util.{Debugger, Level}

import scala.util.parsing.combinator.Parsers

/**
 * The command line of a language processor: P is its parser, R what a run gives, A the
 * environments carried from one run to the next. Options are read by `start` (not at
 * construction), so subclasses may declare theirs at the end of their constructor.
 * In interactive mode the lines typed are collected and an empty line runs them; the quit
 * command (or the end of input) runs what is left and stops.
 */
abstract class PLangCLI[P, R, A](args: Seq[String])(filter: FileNameExtensionFilter) extends ScallopConf(args) {
  type ParserType = P
  type ArgumentType = A

  def getPLangName: String
  def getExecName: String
  def pLangName: String = getPLangName
  def makeArgumentsForRun: A
  def startTest(parser: P, start: String, quit: String): Unit
  def matchOtherOptions: Boolean
  def startOtherOptions(parser: P, start: String, quit: String): Unit
  def preStart: Unit
  def postStart: Unit
  def runProgram(parser: P, source: String, extra: A): (R, A)
  def osIsSupported: Boolean
  def archIsSupported: Boolean

  val files = trailArg[List[String]]("files", descr = s"Files to run in order, each seeing the definitions and declarations of the ones before: $filter", required = false)
  val stdin = opt[Boolean]("stdin", descr = "Run the program read from standard input")
  val interactive = opt[Boolean]("interactive", descr = "Read statements at a prompt; an empty line runs them, :quit stops")
  val fileInteractive = opt[Boolean]("file-interactive", descr = "Run the files, then read statements at a prompt as --interactive")
  val test = opt[Boolean]("test", descr = "Run a built-in test")
  val debug = opt[Boolean]("debug", descr = "Trace the checks on standard error")
  mutuallyExclusive(stdin, interactive, fileInteractive)
  conflicts(interactive, List(files))
  dependsOnAll(fileInteractive, List(files))

  private var shortVer = ""
  def shortVersion(v: String): Unit = shortVer = v

  def getVersionModel(v: Option[String], date: Option[Calendar]): String =
    s"$getExecName ($getPLangName) ${v.getOrElse("(unknown version)")}" + date.map(c => f" $c%tF").getOrElse("")

  def getBannerModel(text: Option[String]): String =
    s"$getPLangName $shortVer\nUsage: $getExecName [OPTION]... [FILE]...\n" + text.map(_ + "\n").getOrElse("") + "Options:"

  def getFooterModel(text: Option[String]): String = text.map("\n" + _).getOrElse("")

  lazy val debuggerOpt: Option[Debugger] = if (debug()) Some(new Debugger(System.err)) else None

  def println(msg: Any): Unit = Console.out.println(msg)

  /**
   * Warnings and errors go to standard error with their level, the rest to standard output.
   */
  def println(msg: Any, level: Level.Value): Unit =
    if (level >= Level.WARNING) Console.err.println(s"[$level] $msg") else Console.out.println(msg)

  def getErrorFromException(ex: Throwable): String = s"${ex.getClass.getSimpleName}: ${ex.getMessage}"

  def getErrorFromParser(ns: Parsers#NoSuccess): String =
    s"[${ns.next.pos.line}.${ns.next.pos.column}] parse error: ${ns.msg}\n${ns.next.pos.longString}"

  /**
   * Runs one file with the given environments and answers the updated ones.
   */
  def startFile(parser: P, file: File, extra: A = makeArgumentsForRun): A =
    if (!file.isFile) {
      println(s"cannot read $file", Level.ERROR)
      extra
    } else {
      if (!filter.accept(file)) println(s"$file is not a $filter", Level.WARNING)
      val src = scala.io.Source.fromFile(file, "UTF-8")
      try runProgram(parser, src.mkString, extra)._2 finally src.close()
    }

  private def readAll(): String = Iterator.continually(Console.in.readLine()).takeWhile(_ != null).mkString("\n")

  /**
   * Reads statements at the prompt until the quit command or the end of input.
   */
  def startInteractive(parser: P, extra: A, prompt: String, quit: String): A = {
    println(s"$getPLangName $shortVer: an empty line runs what was typed, $quit quits")
    var env = extra
    val typed = new StringBuilder
    def runTyped(): Unit = if (typed.nonEmpty) {
      env = runProgram(parser, typed.toString, env)._2
      typed.clear()
    }
    var line: String = ""
    while (line != null) {
      Console.out.print(if (typed.isEmpty) prompt else " " * (prompt.length - 2) + "| ")
      Console.out.flush()
      line = Console.in.readLine()
      if (line == null || line.trim == quit) {
        runTyped()
        line = null
      } else if (line.trim.isEmpty) runTyped()
      else typed.append(line).append('\n')
    }
    env
  }

  def start(parser: P): Unit = {
    verify()
    if (!test() && !matchOtherOptions && !stdin() && !interactive() && files.isEmpty) printHelp()
    else {
      val (prompt, quit) = (s"$getExecName> ", ":quit")
      preStart
      if (test()) startTest(parser, prompt, quit)
      else if (matchOtherOptions) startOtherOptions(parser, prompt, quit)
      else {
        var extra = makeArgumentsForRun
        if (stdin()) extra = runProgram(parser, readAll(), extra)._2
        files.getOrElse(Nil).foreach(f => extra = startFile(parser, new File(f), extra))
        if (interactive() || fileInteractive()) startInteractive(parser, extra, prompt, quit)
      }
      postStart
    }
  }
}
