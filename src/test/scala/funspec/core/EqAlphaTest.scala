/*
 * Tests alpha-equivalence of typed assertions, through eqAlpha with a set of constraints and the
 * alphaEqChecker visitor on pairs. Bound names may differ and unfolded terms compare by structure.
 * Bags and sets compare whole, and distinct free names match only where a constraint equates them.
 */
package funspec.core

import funspec.Unification.eqAlpha
import funspec.assertion._
import funspec.constraint.{Constraint, ConstraintRelational}
import funspec.core.Fixture._
import funspec.implicits.AssertionImplicits._
import funspec.ttype._
import org.junit.Assert._
import org.junit.Test
import scala.collection.immutable.Bag

class EqAlphaTest {
  /**
   * cell(a, y, n) dereferences y into a and states a = n, typed by the fixture.
   */
  def cell(a: String, y: String, n: Int) = typed(deref(a, y, rel("=", id(a), num(n))))

  @Test def equalUpToRenamingOfBinders(): Unit = {
    assertTrue(eqAlpha(cell("a", "y", 1), cell("b", "y", 1), Set()))
    assertFalse(eqAlpha(cell("a", "y", 1), cell("b", "y", 2), Set()))
  }

  @Test def unfoldedTermsCompareByStructure(): Unit = {
    val unfolded = (r: String) => typed(Let(r, Unfold(TypeVariable("node"), id("w"), None), rel("=", id(r), NullLit(None))))
    assertTrue(alphaEqChecker.visit((unfolded("r"), unfolded("s"))))
  }

  @Test def negationsComparedAndCollectionsComparedWhole(): Unit = {
    val neg = (a: String) => typed(deref(a, "y", Not(And(rel("=", id(a), num(1)), rel("=", id("x"), num(2))))))
    assertTrue(alphaEqChecker.visit((neg("a"), neg("b"))))
    val (one, two) = (cell("a", "y", 1), cell("b", "z", 2))
    // A bag or set against a smaller one is unequal in either order, even though one element
    // matches.
    assertFalse(alphaEqChecker.visit((SepBag(Bag(one, two)), SepBag(Bag(one)))))
    assertFalse(alphaEqChecker.visit((AndSet(Set(one, two)), AndSet(Set(one)))))
    assertFalse(alphaEqChecker.visit((SpatAndSet(Set(one)), SpatAndSet(Set(one, two)))))
  }

  @Test def freeNamesEqualOnlyWhereTheConstraintsSaySo(): Unit = {
    val yz: Constraint = ConstraintRelational("=", Id("y", Some(RefType(IntType))), Id("z", Some(RefType(IntType))))
    // y and z are different free names; only the equation y = z among the constraints makes the
    // two cells equal.
    assertTrue(eqAlpha(cell("a", "y", 1), cell("b", "z", 1), Set(yz)))
    assertFalse(eqAlpha(cell("a", "y", 1), cell("b", "z", 1), Set()))
  }
}
