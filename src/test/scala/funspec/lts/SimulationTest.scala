/*
 * Checks the simulation's implication ==> and equivalence === on assertions read through Lts.a.
 * The rows cover spatial matching of cells, address equality through constraints, using up the
 * heap and recursive predicates. Further tests cover guessAssertion filling a pattern and the
 * debugger trace.
 */
package funspec.lts

import funspec.lts.Lts._
import org.junit.Assert._
import org.junit.Test

class SimulationTest {
  /** Each row: left, relation, right, expected answer. */
  def check(rows: (String, String, String, Boolean)*): Unit = for ((l, rel, r, exp) <- rows) {
    // Each row's message names the row, so a failing row is identified.
    val (al, ar) = (a(l), a(r))
    // <== checks the right side implying the left; any other relation text throws a MatchError.
    val res = rel match { case "==>" => al ==> ar case "<==" => ar ==> al case "===" => al === ar }
    assertEquals(s"$l $rel $r", exp, res)
  }

  @Test def implicationAndEquivalence(): Unit = check(
    ("x >= 0", "==>", "x + 1 > 0", true), ("x >= 0", "<==", "x + 1 > 0", true), ("x >= 0", "===", "x + 1 > 0", true),
    ("x > 0", "==>", "x > 1", false))

  @Test def guessAssertionFillsThePattern(): Unit = {
    val r = a("(let c = !y in true) * (let b = !z in b = 2)")
    // The guess is the pattern with ?P filled in from r, and it must be equivalent to r itself.
    val g = new improve.verification.Verification(sim).guessAssertion(a("(let a = !y in true) * ?P"), r)
    assertTrue(g.toString, g === r)
  }

  /**
   * A cell with a = 1 implies one with b > 0 but not back. Nesting order and separation against
   * nesting do not matter. Two cells do not imply one, since the heap must be used up. Two
   * conjuncts reading y describe a single cell.
   */
  @Test def spatialMatching(): Unit = check(
    ("let a = !y in a = 1", "==>", "let b = !y in b > 0", true), ("let a = !y in a = 1", "<==", "let b = !y in b > 0", false),
    ("let a = !y in let b = !z in (a = 1 and b = 2)", "===", "let c = !z in let d = !y in (d = 1 and c = 2)", true),
    ("(let a = !y in a = 1) * (let b = !z in b = 2)", "===", "let a = !y in let b = !z in (a = 1 and b = 2)", true),
    ("let a = !y in let b = !z in true", "==>", "let a = !y in true", false),
    ("(let a = !y in a = 1) and (let b = !y in b > 0)", "===", "let c = !y in c = 1", true),
    ("let b = !z in let a = !y in (a = 1 and b = 5)", "==>", "let a = !y in if a > 0 then (let b = !z in b = 5) else false", true))

  /**
   * Two separate cells imply y ≠ z; the equation y = z lets a cell at y match one at z, and
   * without it they do not match.
   */
  @Test def addressEqualityThroughConstraints(): Unit = check(
    ("(let a = !y in true) * (let b = !z in true)", "==>", "let a = !y in let b = !z in not (y = z)", true),
    ("x > 0 and (let a = !y in a = x)", "==>", "if x > 0 then (let b = !y in b > 0) else false", true),
    ("y = z and (let a = !y in a = 1)", "==>", "let b = !z in b = 1", true),
    ("let a = !y in a = 1", "==>", "let b = !z in b = 1", false))

  /**
   * true holds only on the empty heap here: emp === true and a cell does not imply true, while two
   * cells at the same y imply false.
   */
  @Test def endOfTheHeap(): Unit = check(
    ("emp", "===", "true", true), ("let a = !y in true", "==>", "true", false),
    ("(let a = !y in true) * (let b = !y in true)", "==>", "false", true),
    ("if x > 0 then (let a = !y in a = 1) else (let b = !y in b = 2)", "==>", "let c = !y in c > 0", true))

  /**
   * list and lseg, having the same body, are equivalent. list(w) does not force the empty case,
   * but the empty case implies list(w). pos implies nn but not back.
   */
  @Test def recursion(): Unit = check(
    ("list(w)", "===", "lseg(w)", true),
    ("list(w)", "==>", "let r = unfold[node] w in r = null", false),
    ("list(w)", "<==", "let r = unfold[node] w in r = null", true),
    ("pos(w)", "==>", "nn(w)", true), ("nn(w)", "==>", "pos(w)", false),
    ("(let a = !y in a = 1) * list(w)", "==>", "list(w) * (let b = !y in b > 0)", true))

  /**
   * A separate predicate may be moved into a cell's conjunction whichever side of * it is on, but
   * it cannot be dropped.
   */
  @Test def predicateBeneathACellWhateverTheOrder(): Unit = check(
    ("list(w) * (let a = !y in a = 1)", "==>", "let a = !y in (list(w) and a = 1)", true),
    ("(let a = !y in a = 1) * list(w)", "==>", "let a = !y in (list(w) and a = 1)", true),
    ("list(w) * (let a = !y in a = 1)", "==>", "let a = !y in a = 1", false))

  /**
   * A fresh Simulation built with this block's implicits writes its trace into out. The expected
   * text shows the first pair with no constraints, then the pair after the cell step with a = 1
   * recorded.
   */
  @Test def tracesThePairsWithADebugger(): Unit = {
    val out = new java.io.ByteArrayOutputStream
    val traced = {
      import funspec.implicits.AssertionImplicits._, funspec.implicits.ConstraintImplicits._, funspec.implicits.TransitionImplicits._
      new Simulation(solver)
    }
    traced.setDebugger(new scalax.util.Debugger(new java.io.PrintStream(out)))
    assertTrue(traced.impliesImp(a("let a = !y in a = 1"), a("let b = !y in b > 0")))
    assertTrue(out.toString, out.toString.contains("pair {} let a = !y in a = 1 ==> let b = !y in b > 0\n[INFO] pair {a = 1} true ==> true"))
  }
}
