/*
 * Defines the assertion language's term tree, where each node carries an optional AssertionType
 * and a source position. Each node reports whether it is a value and whether it and all its
 * subterms are typed. Literals, locations and null are always values. Records, fold and unfold are
 * values when their contents are. Binary terms, identifiers and projections never are.
 */
package funspec.assertion

import funspec.ttype._
import scalax.ttype.Typed
import scala.util.parsing.input.Positional
import scalax.util.{ IndexedVariable, Variable }

sealed trait Term extends Typed[AssertionType] with Positional {
  def isValue(): Boolean

  override def toString(): String = funspec.printer.PrettyPrinter.asString(this)
}

sealed trait Value extends Term {
  def isValue(): Boolean = true
}

sealed trait Identifier extends Variable with Term
sealed trait IndexedIdentifier extends Identifier with IndexedVariable

abstract class AbstractTerm(ttype: Option[AssertionType])
  extends Term {

  /**
   * A leaf is typed once its own type is set; composite nodes below also require every subterm to
   * be typed.
   */
  def isTyped(): Boolean = ttype != None
  def getType(): Option[AssertionType] = ttype
}

abstract class AbstractValue(ttype: Option[AssertionType])
  extends AbstractTerm(ttype)
  with Value

case class Location(m: Int, ttype: Option[AssertionType]) extends AbstractValue(ttype);

case class BoolLit(b: Boolean) extends AbstractValue(Some(BoolType))

case class NumLit(num: Int) extends AbstractValue(Some(IntType))

case class Record(l: List[(String, Term)], ttype: Option[AssertionType])
  extends AbstractTerm(ttype) {

  /**
   * For example, a typed record holding one field bound to an untyped Id reports false.
   */
  override def isTyped(): Boolean = super.isTyped && l.forall(_._2.isTyped)

  /**
   * An empty record is a value, because forall over an empty list is true.
   */
  def isValue(): Boolean = l.forall(_._2.isValue)

}

case class Fold(ty: AssertionType, e: Term, ttype: Option[AssertionType])
  extends AbstractTerm(ttype) {

  def isValue(): Boolean = e.isValue
  override def isTyped(): Boolean = super.isTyped && e.isTyped

}

case class Unfold(ty: AssertionType, e: Term, ttype: Option[AssertionType])
  extends AbstractTerm(ttype) {

  def isValue(): Boolean = e.isValue
  override def isTyped(): Boolean = super.isTyped && e.isTyped

}

case class NullLit(ttype: Option[AssertionType])
  extends AbstractValue(ttype);

case class UnaryTerm(op: String, t: Term, ttype: Option[AssertionType])
  extends AbstractTerm(ttype) {

  override def isTyped(): Boolean = super.isTyped && t.isTyped
  // only the negation '-' of a value is itself a value
  def isValue(): Boolean = op == "-" && t.isValue

}

case class BinaryTerm(op: String, left: Term, right: Term, ttype: Option[AssertionType])
  extends AbstractTerm(ttype) {

  override def isTyped(): Boolean = super.isTyped && left.isTyped && right.isTyped
  /**
   * Binary terms are never values, even when both operands are literals as in 1 + 2.
   */
  def isValue(): Boolean = false
}

abstract class AbstractId(name: String, ttype: Option[AssertionType])
  extends AbstractTerm(ttype)
  with Identifier {

  def getName(): String = name
}

case class Id(name: String, ttype: Option[AssertionType])
  extends AbstractId(name, ttype) {

  def isValue(): Boolean = false

}

abstract class AbstractIndexId(name: String, idx: Int, ttype: Option[AssertionType])
  extends AbstractId(name, ttype)
  with IndexedIdentifier {

  def getIdx(): Int = idx
}

object Id {

  implicit object IdOrdering extends Ordering[Id] {
    /**
     * Only names are compared, so two Ids with the same name but different types compare as 0.
     */
    def compare(x: Id, y: Id): Int =
      x.name.compareTo(y.name)
  }
}

case class IdIdx(name: String, idx: Int, ttype: Option[AssertionType])
  extends AbstractIndexId(name, idx, ttype) {

  def isValue(): Boolean = false
}

case class Projection(r: Term, label: String, ttype: Option[AssertionType])
  extends AbstractTerm(ttype) {

  override def isTyped(): Boolean = super.isTyped && r.isTyped
  def isValue(): Boolean = false
}
