// Stand-in for the type part of the outside library `scalax`, which can't be had.
package scalax.ttype

import scalax.util.{Environment, TypeVariable}
import scalax.visitor.{NameNotFound, TypeFreeNames}

trait Type {
  def isBaseType(): Boolean
}

trait Typed[T] {
  def isTyped(): Boolean
  def getType(): Option[T]
}

case class TypeDef[T](name: String, t: T)

object TypeDef {
  /**
   * A definition may only name the type definitions already in denv.
   */
  def checkTypeDef[T](denv: Environment[String, TypeDef[T]], d: TypeDef[T])(implicit ftn: TypeFreeNames[T]): Unit =
    checkType(denv, d.t)

  /**
   * Every type variable free in t must name a definition in denv.
   */
  def checkType[T](denv: Environment[String, TypeDef[T]], t: T)(implicit ftn: TypeFreeNames[T]): Unit =
    ftn.visit(t).foreach {
      case tv: TypeVariable if denv.find(tv.getName()).isEmpty =>
        throw NameNotFound(tv.getName(), s"unknown type ${tv.getName()}")
      case _ =>
    }
}
