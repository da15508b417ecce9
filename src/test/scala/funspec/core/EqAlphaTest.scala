package funspec.core

import funspec.Unification.eqAlpha
import funspec.assertion._
import funspec.constraint.{Constraint, ConstraintRelational}
import funspec.core.Fixture._
import funspec.implicits.AssertionImplicits._
import funspec.ttype._
import org.junit.Assert._
import org.junit.Test

class EqAlphaTest {
  def cell(a: String, y: String, n: Int) = typed(deref(a, y, rel("=", id(a), num(n))))

  @Test def equalUpToRenamingOfBinders(): Unit = {
    assertTrue(eqAlpha(cell("a", "y", 1), cell("b", "y", 1), Set()))
    assertFalse(eqAlpha(cell("a", "y", 1), cell("b", "y", 2), Set()))
  }

  @Test def unfoldedTermsCompareByStructure(): Unit = {
    val unfolded = (r: String) => typed(Let(r, Unfold(TypeVariable("node"), id("w"), None), rel("=", id(r), NullLit(None))))
    assertTrue(alphaEqChecker.visit((unfolded("r"), unfolded("s"))))
  }

  @Test def freeNamesEqualOnlyWhereTheConstraintsSaySo(): Unit = {
    val yz: Constraint = ConstraintRelational("=", Id("y", Some(RefType(IntType))), Id("z", Some(RefType(IntType))))
    assertTrue(eqAlpha(cell("a", "y", 1), cell("b", "z", 1), Set(yz)))
    assertFalse(eqAlpha(cell("a", "y", 1), cell("b", "z", 1), Set()))
  }
}
