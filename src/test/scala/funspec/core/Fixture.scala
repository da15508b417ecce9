/*
 * Helpers for the core tests: short constructors for untyped assertions, typing against fixed
 * variable and type-definition environments, position setting and an exception check.
 */
package funspec.core

import funspec.assertion._
import funspec.implicits.AssertionImplicits._
import funspec.implicits.TypeImplicits.atysv
import funspec.ttype._
import scalax.ttype.TypeDef
import scalax.util.{Env, Environment}
import scala.util.parsing.input.OffsetPosition

/** Assertions built with the case classes, typed with x : int, y, z : ref(int), p : ref(ref(int)), w : node. */
object Fixture {
  /**
   * A reference to a record whose next field is the recursive type itself.
   */
  val node = RecursiveType("t", RefType(RecordType(List("val" -> IntType, "next" -> TypeVariable("t")))))
  /**
   * Each call builds fresh environments, so assoc in one test cannot leak into another.
   */
  def env: Environment[String, AssertionType] = {
    val e = Env[String, AssertionType]()
    Seq("x" -> IntType, "y" -> RefType(IntType), "z" -> RefType(IntType), "p" -> RefType(RefType(IntType)), "w" -> TypeVariable("node")).foreach(e.assoc)
    e
  }
  def denv: Environment[String, TypeDef[AssertionType]] = {
    val d = Env[String, TypeDef[AssertionType]]()
    d.assoc("node", TypeDef("node", node))
    d
  }
  def id(n: String) = Id(n, None)
  def num(n: Int) = NumLit(n)
  def rel(op: String, l: Term, r: Term): Assertion = Relational(op, l, r)
  def deref(x: String, y: String, a: Assertion): Assertion = LetDeref(x, id(y), a)
  /**
   * Types with the checker atycv; w : node resolves its type variable through the definition in
   * denv.
   */
  def typed(a: Assertion): Assertion = atycv.visit(a, (env, denv))
  /** n at line 1, column col of a source line. */
  def at[P <: scala.util.parsing.input.Positional](n: P, col: Int): P = n.setPos(OffsetPosition(" " * 40, col - 1))
  /**
   * Fails the test when f returns normally; an exception that is not an E passes through.
   */
  def intercept[E <: Throwable](f: => Unit)(implicit m: Manifest[E]): Unit =
    try { f; org.junit.Assert.fail(s"expected ${m.runtimeClass.getSimpleName}") } catch { case e: Throwable if m.runtimeClass.isInstance(e) => }
}
