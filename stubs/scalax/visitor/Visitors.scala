// Stand-in for the visitor part of the outside library `scalax`, which can't be had: only the
// traits, class and exceptions that this project extends, builds and calls.
package scalax.visitor

import scalax.ttype.TypeDef
import scalax.util.Environment

trait Visitor[E, R, A] {
  type Arg = A
  type Result = R
  type Name = String

  def visit(e: E, a: A): R
}

trait SubstitutionVisitor[E, T] extends Visitor[E, E, (String, T)]

trait FreeNamesVisitor[E] extends Visitor[E, Set[String], Unit] {
  def visit(e: E): Set[String] = visit(e, ())
}

trait BoundNamesVisitor[E] extends Visitor[E, Set[String], Unit] {
  def visit(e: E): Set[String] = visit(e, ())
}

trait BoundNamesListVisitor[E] extends Visitor[E, List[String], Unit] {
  def visit(e: E): List[String] = visit(e, ())
}

trait FreeVariablesVisitor[E, V] extends Visitor[E, Set[V], Unit] {
  def visit(e: E): Set[V] = visit(e, ())
}

trait Simplifier[E] extends Visitor[E, E, Unit] {
  def visit(e: E): E = visit(e, ())
}

trait TypeFreeNames[T] extends Visitor[T, Set[T], Unit] {
  def visit(e: T): Set[T] = visit(e, ())
}

trait TypeExpander[T] extends Visitor[T, T, Environment[String, TypeDef[T]]]

trait SubstMapVisitor[E, R, K, V] extends Visitor[E, R, Map[K, V]]

/**
 * All names of an element: the free ones and the bound ones.
 */
class NamesVisitor[E](fnv: FreeNamesVisitor[E], bnv: BoundNamesVisitor[E]) extends Visitor[E, Set[String], Unit] {
  def visit(e: E, a: Unit): Set[String] = fnv.visit(e) ++ bnv.visit(e)
  def visit(e: E): Set[String] = visit(e, ())
}

/**
 * A type checker rebuilds an element with its types; type names are expanded through the
 * definitions in the second environment.
 */
trait TypeChecker[E, T, D <: Environment[String, TypeDef[T]]] extends Visitor[E, E, (Environment[String, T], D)] {
  def getTypeExpander(): TypeExpander[T]

  def expandType(t: T, denv: D): T = getTypeExpander().visit(t, denv)

  def expandTypeOpt(o: Option[T], denv: D): Option[T] = o.map(expandType(_, denv))
}

case class VisitorException(msg: String) extends Exception(msg)
case class NameNotFound(name: String, msg: String) extends Exception(msg)
case class WrongType(msg: String) extends Exception(msg)
case class TypeCheckException(msg: String) extends Exception(msg)
case class WrongArgumentsNumber(msg: String) extends Exception(msg)
