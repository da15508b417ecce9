package improve.program

import improve.ttype.ProgramType

/** This term implements the "fold" construct from the IsoRec world. */
case class Fold(ty : ProgramType,
		e : Expression,
		ttype : Option[ProgramType]) extends AbstractExpression(ttype) {
  /**
   * A fold is a value exactly when its body is one.
   */
  override def isValue = e.isValue
  override def isTyped = super.isTyped && e.isTyped
}
