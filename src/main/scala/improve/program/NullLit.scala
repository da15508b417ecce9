/*
 * Null literal value, typed only when constructed with Some type.
 */
package improve.program

import improve.ttype.ProgramType

case class NullLit(ttype : Option[ProgramType]) extends AbstractValue(ttype)
