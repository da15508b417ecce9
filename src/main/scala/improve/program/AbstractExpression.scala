package improve.program

import improve.ttype.ProgramType

/** This classed is made for convenient extension. It provides no more
    functionality than the Expression trait, but there is a subclass defined, so
    that case classes are clean and only have the relevant fields. */
abstract class AbstractExpression(ttype : Option[ProgramType]) extends Expression {
  /**
   * A node counts as typed exactly when a type was given at construction.
   */
  override def isTyped =
    (ttype != None)
  override def getType =
    ttype
}
