package improve.program

/** All non-composite values implement this trait. */
trait Value extends Expression {
  /**
   * Concrete for all implementers, so literals need no override of their own.
   */
  override def isValue = true
}
