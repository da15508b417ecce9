/*
 * Value node wrapping an Int, typed only if given Some type.
 */
package improve.program

import improve.ttype.ProgramType

case class Location(m : Int, ttype : Option[ProgramType]) extends
	AbstractValue(ttype)
