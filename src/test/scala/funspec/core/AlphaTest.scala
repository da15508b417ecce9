/*
 * Tests Conversion.alpha, which renames binders across a sequence of typed assertions so that no
 * bound name repeats and none equals a free name; renamed binders get x0, x1, … in order of
 * appearance.
 */
package funspec.core

import funspec.{Conversion, Names}
import funspec.assertion._
import funspec.core.Fixture._
import funspec.implicits.AssertionImplicits._
import funspec.ttype._
import org.junit.Assert._
import org.junit.Test

class AlphaTest {
  @Test def binderBoundTwiceRenamedApart(): Unit = {
    val es = Seq(deref("a", "y", rel("=", id("a"), num(1))), deref("a", "z", rel("=", id("a"), num(2)))).map(typed)
    assertEquals(Seq(deref("x0", "y", rel("=", id("x0"), num(1))), deref("x1", "z", rel("=", id("x1"), num(2)))).map(typed), Conversion.alpha(es))
    // A single assertion has no clash, and alpha returns the very same sequence object.
    val one = es.take(1)
    assertSame(one, Conversion.alpha(one))
  }

  @Test def binderOfAFreeNameRenamed(): Unit = {
    val es = Seq(deref("x", "y", rel("=", id("x"), num(1))), rel(">", id("x"), num(0))).map(typed)
    assertEquals(Seq(deref("x0", "y", rel("=", id("x0"), num(1))), es(1)).map(typed), Conversion.alpha(es))
  }

  @Test def recursorAndParametersRenamed(): Unit = {
    val body = And(rel(">", id("n"), num(0)), RecApp(RecursionVariable("r", Some(false), None), List(id("n"))))
    val r = typed(RecApp(Recursor("r", List("n" -> IntType), body, None), List(id("x"))))
    val out = Conversion.alpha(Seq(r, r))
    // Two copies of one recursor clash on r and n; after renaming, only the argument x is left
    // free.
    assertTrue(Names.hasBoundNameClashes(Seq(r, r)))
    assertFalse(Names.hasBoundNameClashes(out))
    assertEquals(Set("x"), out.flatMap(afnv.visit(_)).toSet)
  }
}
