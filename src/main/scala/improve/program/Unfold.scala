package improve.program

import improve.ttype.ProgramType

/** This term implements the "unfold" construct from the IsoRec world. */
case class Unfold(ty : ProgramType,
		  e : Expression,
		  ttype : Option[ProgramType]) extends AbstractExpression(ttype) {
  /**
   * Value status follows the inner expression, as for Fold.
   */
  override def isValue = e.isValue
  override def isTyped = super.isTyped && e.isTyped
}
