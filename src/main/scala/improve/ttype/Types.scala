/*
 * Defines the sealed family of program types used as scalax types: command, boolean and integer
 * base types, records, references, sums, type variables, recursive types and multi-argument
 * functions. Every type prints through the pretty printer. getRefinedType returns the type itself,
 * except for a recursive type, which unfolds it with an implicitly supplied substitution visitor.
 */
package improve.ttype

import scalax.visitor.SubstitutionVisitor

sealed trait ProgramType extends scalax.ttype.Type {
  def getRefinedType() : ProgramType

  override def toString() : String = {
    improve.printer.PrettyPrinter.asString(this)
  }
}

abstract class AbstractType extends ProgramType {
  def getRefinedType() : ProgramType = this
}

case object CmdType  extends AbstractType {
  def isBaseType() = true
}

case object BoolType extends AbstractType {
  def isBaseType() = true
}

case object IntType  extends AbstractType {
  def isBaseType() = true
}

case class RecordType(l : List[(String, ProgramType)]) extends AbstractType {
  def isBaseType() = false
}

case class RefType(t : ProgramType) extends AbstractType {
  def isBaseType() = false
}

case class SumType(l : List[(String, ProgramType)] /* constructor names and types */) 
  extends AbstractType {
  def isBaseType() = false
}

case class TypeVariable(tv : String) extends AbstractType with scalax.util.TypeVariable {
  def isBaseType() = false
  def getName() = tv
}

/**
 * A recursive type.
 */
case class RecursiveType(tv : String, t : ProgramType)
                        (implicit sv : SubstitutionVisitor[ProgramType, ProgramType])
  extends AbstractType 
{
  def isBaseType() = false
  /**
   * Hands the body and the pair of the bound variable name with this whole recursive type to the
   * visitor, so each call unfolds only one level, and the result can contain this type again.
   */
  def unfold() : ProgramType = sv.visit(t, (tv, this))
  override def getRefinedType() : ProgramType = unfold()
}

/**
 * Function type with possibly multiple arguments.
 */
case class FunType(ps : List[ProgramType], ret : ProgramType) extends AbstractType {
  def isBaseType() = false
}
