/*
 * Models command syntax trees, with every node typed as CmdType. A node counts as typed only if
 * its own type is set and each child it checks is typed. Because the checks recurse, one untyped
 * leaf makes the whole tree untyped. Printing goes through PrettyPrinter.
 */
package improve
package program

import scala.util.parsing.input.Positional
import printer._
import ttype.{CmdType, ProgramType}
import funspec.assertion.Assertion
import scalax.ttype.Typed

sealed trait Program
  extends Typed[ProgramType]
  with Positional
{
  override def toString() = PrettyPrinter.asString(this)
}

class AbstractProgram(val ttype: Option[ProgramType]) extends Program {
  /**
   * True exactly when ttype is Some; subclasses AND this with their children's checks.
   */
  def isTyped() = !(ttype == None)
  def getType() = ttype
}

/**
 * Skip has no children, so its inherited check always gives true.
 */
case object Skip extends AbstractProgram(Some(CmdType))
case class SeqComp(left: Program, right: Program) extends AbstractProgram(Some(CmdType)) {
  override def isTyped() =
    super.isTyped && left.isTyped && right.isTyped
}
case class If(cond: Expression, `then`: Program, `eelse`: Program) extends AbstractProgram(Some(CmdType)) {
  override def isTyped() =
    super.isTyped && cond.isTyped && `then`.isTyped && eelse.isTyped
}
case class While(x: Identifier, inv: Assertion, p: Program) extends AbstractProgram(Some(CmdType)) {
  override def isTyped() =
    super.isTyped && x.isTyped && inv.isTyped && p.isTyped
}
/**
 * The bound name is a plain String, so only e and p are checked.
 */
case class Let(x: String, e: Expression, p: Program) extends AbstractProgram(Some(CmdType)) {
  override def isTyped() = super.isTyped && e.isTyped && p.isTyped
}
case class LetDeref(x: String, y: Identifier, p: Program) extends AbstractProgram(Some(CmdType)) {
  override def isTyped() = super.isTyped && y.isTyped && p.isTyped
}
case class LetAlloc(x: String, e: Expression, p: Program) extends AbstractProgram(Some(CmdType)) {
  override def isTyped() = super.isTyped && e.isTyped && p.isTyped
}
case class Assign(x: Identifier, e: Expression) extends AbstractProgram(Some(CmdType)) {
  override def isTyped() = super.isTyped && x.isTyped && e.isTyped
}
