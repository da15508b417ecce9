/*
 * A sealed family of case classes for the types of funspec terms, compared and matched by
 * structure. getRefinedType exposes a type's outer shape: each type returns itself except
 * RecursiveType, which unfolds once by substituting itself for its variable through the visitor it
 * was built with. toString goes through the printer, so types show in parser syntax.
 */
package funspec.ttype

import scalax.visitor.SubstitutionVisitor

sealed trait AssertionType extends scalax.ttype.Type {
  def getRefinedType() : AssertionType

  override def toString() : String = funspec.printer.PrettyPrinter.asString(this)
}

abstract class AbstractType extends AssertionType {
  // Only RecursiveType refines itself, by unfolding once.
  def getRefinedType() : AssertionType = this
}

case object BoolType extends AbstractType {
  def isBaseType() = true
}

case object IntType extends AbstractType {
  def isBaseType() = true
}

case class RecordType(l : List[(String, AssertionType)]) extends AbstractType {
  def isBaseType() = false
}

case class RefType(t : AssertionType) extends AbstractType {
  def isBaseType() = false
}

case class SumType(l : List[(String, AssertionType)]) extends AbstractType {
  def isBaseType() = false
}

case class TypeVariable(tv : String) extends AbstractType with scalax.util.TypeVariable {
  def isBaseType() = false
  def getName() = tv
}

// Equality and patterns see only tv and t; sv puts the type itself for tv when it unfolds.
case class RecursiveType(tv : String, t : AssertionType)
                        (implicit sv : SubstitutionVisitor[AssertionType, AssertionType]) extends AbstractType {
  def isBaseType() = false
  /**
   * One level only: rec t. ref(t) becomes ref(rec t. ref(t)), whose inner type is again the
   * recursive one.
   */
  def unfold() : AssertionType = sv.visit(t, (tv, this))
  override def getRefinedType() : AssertionType = unfold()
}

case class FunType(ps : List[AssertionType], ret : AssertionType) extends AbstractType {
  def isBaseType() = false
}
