package improve.program

import improve.ttype.ProgramType

/** user-defined identifier */
case class Id(name : String, ttype : Option[ProgramType]) extends
	AbstractId(name, ttype)
{
  override def isValue = false
}

/** The companion object holding, in this case, a useful ordering for
    Identifiers.
 */
object Id {
  /** Orders identifiers by their name
   */
  object IdOrdering extends Ordering[Id] {
    /**
     * Compares names only, so ids differing just in type compare as equal.
     */
    def compare( x : Id, y : Id ) : Int =
      x.name.compareTo(y.name)
  }
}
