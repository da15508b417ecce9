package improve.program

import improve.ttype.ProgramType

/** implements a record whose fields are named by strings and contain arbitrary
    types */
case class Record( l : List[(String, Expression)],
		   ttype : Option[ProgramType]) extends
	AbstractExpression(ttype)
{
  override def isTyped =
    super.isTyped && l.forall( _._2.isTyped)
  /**
   * An empty record is a value; otherwise every field must be one.
   */
  override def isValue =
    l.forall( _._2.isValue)
}
