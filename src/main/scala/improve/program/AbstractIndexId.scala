package improve.program

import improve.ttype.ProgramType

/** Identifiers that carry an index besides their name. */
abstract class AbstractIndexId( name : String, idx : Int,
				ttype : Option[ProgramType]) extends
  AbstractId(name, ttype) with IndexedIdentifier
{
  /**
   * getName still returns the bare name; the index is separate.
   */
  def getIdx = idx
}
