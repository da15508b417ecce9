package improve.program

import scala.util.parsing.input.Positional

import scalax.ttype.Typed

import improve.printer.PrettyPrinter

import improve.ttype.ProgramType

/** The root of the program Abstract Syntax Tree (AST) */
trait Expression extends Typed[ProgramType] with Positional {

  /** returns true if the expression is a value, i.e. no reducion or
      computation possible anymore */
  def isValue: Boolean

  /** renders the expression with the pretty printer */
  override def toString = PrettyPrinter.asString(this)
}
