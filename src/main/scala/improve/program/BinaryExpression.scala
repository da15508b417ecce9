/*
 * Binary operator node that is never a value.
 */
package improve.program

import improve.ttype.ProgramType

case class BinaryExpression( op : String,
			     left : Expression,
			     right : Expression,
			     ttype : Option[ProgramType]
			   )
  extends AbstractExpression(ttype)
{
  /**
   * Also requires both operands to be typed.
   */
  override def isTyped =
    super.isTyped && left.isTyped && right.isTyped
  override def isValue =
    false
}
