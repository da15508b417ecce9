// Stand-in for the exception part of the outside library `scalax`, which can't be had.
package scalax.exception

import scala.util.parsing.input.{NoPosition, Positional}

object ScalaException {
  /**
   * Prefixes msg with the line and column of x when x carries a source position.
   */
  def getPositionalMessage(x: Any, msg: String): String = x match {
    case p: Positional if p.pos != NoPosition => s"[${p.pos.line}.${p.pos.column}] $msg"
    case _ => msg
  }
}
