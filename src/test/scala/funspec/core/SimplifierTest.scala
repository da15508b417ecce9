/*
 * Tests the simplifier asimplifier on typed fixtures. Decided or irrelevant conditions and unused
 * lets go, and emp drops out of separations. Pure separands become conjunctions, negated
 * comparisons flip, and mistyped equalities become false. Conjuncts reading the same cell merge.
 */
package funspec.core

import funspec.assertion._
import funspec.core.Fixture._
import funspec.implicits.AssertionImplicits._
import funspec.ttype._
import org.junit.Assert._
import org.junit.Test
import scala.collection.immutable.Bag

class SimplifierTest {
  val pos = typed(rel(">", id("x"), num(0)))
  val cell = typed(deref("a", "y", rel("=", id("a"), num(1))))
  def s(a: Assertion) = asimplifier.visit(a)

  @Test def decidedConditionsAndUnusedBindingsDropped(): Unit = {
    // A true condition picks the then branch, identical branches make the condition irrelevant,
    // and an unused let disappears.
    assertEquals(pos, s(If(BoolLit(true), pos, cell)))
    assertEquals(cell, s(If(id("b"), cell, cell)))
    assertEquals(pos, s(Let("u", num(1), pos)))
  }

  @Test def separationUnitsAndPureSides(): Unit = {
    assertEquals(cell, s(Sep(Emp, cell)))
    assertEquals(And(pos, cell), s(Sep(pos, cell)))
    // Two copies of one cell cannot be separated, so the whole bag is false.
    assertEquals(BoolAssertion(false), s(SepBag(Bag(cell, cell, Emp))))
    assertEquals(BoolAssertion(false), s(LetDeref("a", Id("y", None), BoolAssertion(false))))
  }

  @Test def comparisonsNegatedAndMistyped(): Unit = {
    assertEquals(typed(rel("<=", id("x"), num(0))), s(Not(pos)))
    assertEquals(pos, s(Not(Not(pos))))
    // Comparing an int with a ref(int) gives false, not an error.
    assertEquals(BoolAssertion(false), s(rel("=", Id("x", Some(IntType)), Id("y", Some(RefType(IntType))))))
  }

  @Test def conjunctsOnTheSameCellMerge(): Unit = {
    val other = typed(deref("a", "y", rel(">", id("a"), num(0))))
    assertEquals(typed(deref("a", "y", And(rel("=", id("a"), num(1)), rel(">", id("a"), num(0))))), s(And(cell, other)))
    assertEquals(BoolAssertion(false), s(And(cell, BoolAssertion(false))))
  }
}
