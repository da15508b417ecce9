package improve.program

import improve.ttype.ProgramType

/** Standard values that don't require any special treatment. */
abstract class AbstractValue(ttype : Option[ProgramType]) extends
  AbstractExpression(ttype) with Value
