/*
 * Checks the set of forms that congruences gives for a typed assertion, which includes the
 * assertion itself. Separate dereferences nest in either order. A dereference whose address is
 * bound by an outer one, or a conjunct reading a name that a dereference binds, stays where it is.
 */
package funspec.core

import funspec.assertion._
import funspec.core.Fixture._
import funspec.implicits.AssertionImplicits._
import funspec.lts.Congruences.congruences
import org.junit.Assert._
import org.junit.Test

class CongruencesTest {
  /**
   * The conjunction that both reorderings of the separated cells end with.
   */
  val body = And(rel("=", id("a"), num(1)), rel("=", id("b"), num(2)))

  @Test def dereferencesOfSeparateCellsReordered(): Unit = {
    val forms = congruences(typed(Sep(deref("a", "y", rel("=", id("a"), num(1))), deref("b", "z", rel("=", id("b"), num(2))))))
    assertTrue(forms.contains(typed(deref("a", "y", deref("b", "z", body)))))
    assertTrue(forms.contains(typed(deref("b", "z", deref("a", "y", body)))))
  }

  @Test def dereferenceOfABoundNameStaysInside(): Unit = {
    val a = typed(deref("r", "p", deref("c", "r", rel("=", id("c"), num(1)))))
    assertEquals(Set(a), congruences(a))
  }

  @Test def conjunctReadingTheBoundNameStaysOutside(): Unit = {
    val a = typed(And(rel(">", id("x"), num(0)), deref("x", "y", rel("=", id("x"), num(1)))))
    assertEquals(Set(a), congruences(a))
  }
}
