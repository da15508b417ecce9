/*
 * Tests typing through Fixture.typed. It checks the types filled into each node and the
 * NameNotFound and WrongType errors whose messages carry line.column of the positioned node. It
 * also checks that unfold of a named recursive type gives one unfolding.
 */
package funspec.core

import funspec.assertion._
import funspec.core.Fixture._
import funspec.ttype._
import org.junit.Assert._
import org.junit.Test
import scalax.visitor.{NameNotFound, WrongType}

class TypeCheckTest {
  @Test def wellTypedAssertionGetsItsTypes(): Unit = {
    // The pattern takes the dereferenced address y, the operands a and x, and the sum's own type
    // t.
    val LetDeref(_, y, Relational(_, BinaryTerm(_, a, x, t), _)) =
      typed(deref("a", "y", rel(">", BinaryTerm("+", id("a"), id("x"), None), num(0))))
    assertEquals((Some(RefType(IntType)), Some(IntType), Some(IntType), Some(IntType)), (y.getType, a.getType, x.getType, t))
  }

  @Test def unknownNameReportedWithPosition(): Unit = {
    val e = try { typed(rel("=", at(id("q"), 5), num(1))); null } catch { case e: NameNotFound => e }
    assertEquals("q", e.name)
    assertTrue(e.getMessage, e.getMessage.contains("1.5"))
  }

  @Test def wrongOperandTypeReportedWithPosition(): Unit = {
    val msg = (a: Assertion) => try { typed(a); "" } catch { case e: WrongType => e.getMessage }
    assertTrue(msg(at(rel("=", id("x"), BoolLit(true)), 3)).contains("1.3"))
    // The reported position is that of the offending int operand x at column 7.
    assertTrue(msg(rel("=", BinaryTerm("and", at(id("x"), 7), id("x"), None), BoolLit(true))).contains("1.7"))
    assertTrue(msg(deref("a", "x", BoolAssertion(true))).contains("expected ref(_)"))
  }

  @Test def unfoldOfRecursiveTypeGivesOneUnfolding(): Unit = {
    val Let(_, u, LetDeref(_, _, Relational(_, p, _))) =
      typed(Let("r", Unfold(TypeVariable("node"), id("w"), None), deref("c", "r", rel("=", Projection(id("c"), "val", None), num(1)))))
    // Unfolding w : node replaces t in the body with node once, so next has type node again and
    // c.val is an int.
    assertEquals(Some(RefType(RecordType(List("val" -> IntType, "next" -> node)))), u.getType)
    assertEquals(Some(IntType), p.getType)
  }
}
