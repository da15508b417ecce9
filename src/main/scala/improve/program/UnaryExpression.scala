package improve.program

import improve.ttype.ProgramType

/** Represents an unary expression E with operator Op. */
case class UnaryExpression( op : String,
			    e : Expression,
			    ttype : Option[ProgramType]
			  )
	extends AbstractExpression(ttype)
{
  override def isTyped =
    super.isTyped && e.isTyped
  def isValue =
    // Only negation of a value counts as a value, e.g. -NumLit(3).
    op match {
      case "-" =>
	e.isValue
      case _   =>
	false
    }
}
