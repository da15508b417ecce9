/*
 * Labelled field selection from an expression; never a value, even when the inner expression is.
 */
package improve.program

import improve.ttype.ProgramType

case class Projection( r : Expression,
		       label  : String,
		       ttype : Option[ProgramType])
  extends AbstractExpression(ttype)
{
  override def isTyped =
    super.isTyped && r.isTyped
  // projections are never treated as values
  override def isValue =
    false
}
