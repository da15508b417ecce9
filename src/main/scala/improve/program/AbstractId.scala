package improve.program

import improve.ttype.ProgramType

/** this identifier is just represented by its name, there's no index assigned
    to it */
abstract class AbstractId( name : String, ttype : Option[ProgramType] )
	extends AbstractExpression(ttype) with Identifier {
  /**
   * The name alone identifies this identifier; no index is involved.
   */
  def getName = name
}
