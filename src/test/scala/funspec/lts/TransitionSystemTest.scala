/*
 * Tests the transition system. SpecialCounter enumerates index vectors, transitions splits an if
 * into guarded steps, and copyTransitionAss finds forms of an assertion that begin with a given
 * points-to cell.
 */
package funspec.lts

import funspec.assertion._
import funspec.constraint.{ConstraintNot, ConstraintRelational}
import funspec.implicits.AssertionImplicits.{anv, asv}
import funspec.lts.Lts._
import funspec.lts.TransitionSystem._
import funspec.transition.{EmpTrans, PointsTo}
import org.junit.Assert._
import org.junit.Test

class TransitionSystemTest {
  @Test def specialCounterGivesEveryIndexVectorOnce(): Unit = {
    // Bounds 1 and 2 give 2 × 3 = 6 distinct vectors, each entry between 0 and its bound; no
    // bounds give one empty vector.
    val vs = new SpecialCounter(Seq(1, 2)).toList
    assertEquals(6, vs.size)
    assertEquals(6, vs.toSet.size)
    assertTrue(vs.forall(v => v(0) <= 1 && v(1) <= 2 && v.forall(_ >= 0)))
    assertEquals(List(Seq()), new SpecialCounter(Seq()).toList)
  }

  @Test def ifSplitsIntoGuardedCases(): Unit = {
    val steps = transitions(a("if x > 0 then (let b = !y in b = 1) else emp"), Set("x", "y"), all = false)
    // The then step is guarded by x > 0 and is a cell step at y whose value b has x's type int;
    // the else step is guarded by the negation and is the emp step.
    val g = ConstraintRelational(">", Id("x", vars.find("x")), NumLit(0))
    assertEquals(List((Set(g), true), (Set(ConstraintNot(g)), false)), steps.map(s => (s.guards, s.isCell)))
    assertEquals(PointsTo(Id("y", vars.find("y")), Id("b", vars.find("x"))), steps.head.trans)
    assertEquals(EmpTrans, steps(1).trans)
  }

  @Test def copyTransitionAssBringsTheCellToTheFront(): Unit = {
    val pre = a("x > 0 and (let c = !z in let b = !y in c = b)")
    val y = Id("y", vars.find("y"))
    // Each form found must dereference y first and be equivalent to pre; with no cell at y the
    // search gives None.
    val found = copyTransitionAss((Set(), Nil, Set(), pre))(Set(), Set())(PointsTo(y, Id("v", None)), sim)
    assertTrue(found.isDefined && found.get.nonEmpty)
    found.get.foreach {
      case f @ LetDeref(_, w, _) => assertEquals(y, w); assertTrue(s"$f", pre === f)
      case f => fail(s"$f")
    }
    assertEquals(None, copyTransitionAss((Set(), Nil, Set(), a("x > 0")))(Set(), Set())(PointsTo(y, Id("v", None)), sim))
  }
}
