package improve.program

import improve.ttype.IntType

/** Numbers (Integers) */
case class NumLit(num : Int) extends AbstractValue(Some(IntType))
