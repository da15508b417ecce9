/*
 * Boolean literal value, always typed as BoolType whatever its contents.
 */
package improve.program

import improve.ttype.BoolType

case class BoolLit(b : Boolean) extends AbstractValue(Some(BoolType))
