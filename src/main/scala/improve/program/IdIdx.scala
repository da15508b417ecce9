package improve.program

import improve.ttype.ProgramType

/** implementation-specific identifier. Do not use with user-specified
    programs. */
case class IdIdx(name : String, idx : Int, ttype : Option[ProgramType])
extends AbstractIndexId(name, idx, ttype) {
  /**
   * Like Id, an indexed identifier is never a value itself.
   */
  override def isValue = false
}
