/*
 * Verifies Hoare triples over a fixed set of declared variables. Each source is parsed as a
 * triple, and its parts are visited against the declarations. Verification with Lts.sim then gives
 * the verdict. A post condition that does not follow yields false. A loop body that breaks its
 * invariant, or a write to a cell the pre condition does not hold, throws with a message instead.
 */
package improve.verification

import funspec.implicits.AssertionImplicits._
import improve.implicits.ProgramImplicits._
import improve.implicits.TypeImplicits._
import improve.parser.ImProVeParser
import improve.ttype.ProgramType
import org.junit.Assert._
import org.junit.Test
import scalax.ttype.TypeDef
import scalax.util.Env

class VerificationTest {
  val parser: ImProVeParser = new ImProVeParser {
    def assertion_sv = asv
    def assertion_fnv = afnv
    def assertion_tysv = funspec.implicits.TypeImplicits.atysv
    def program_tysv = tysv
  }
  /**
   * No type definitions are declared; vars is filled with the five declarations below each time
   * the test class is instantiated.
   */
  val types = Env[String, TypeDef[ProgramType]]()
  val vars = Env[String, ProgramType]()
  parser.parseAll(parser.pdecls, "x : ref(int), p : ref(ref(int)), n : int, c : ref(bool), k : ref(int)").get
    .foreach(d => vars.assoc(d._1, d._2))

  /** Whether the triple {pre} program {post} holds. */
  def verify(src: String): Boolean = {
    // parseAll(...).get throws on a syntax error, so every source here must parse as one complete
    // triple.
    val (pre, p, post) = parser.parseAll(parser.triple, src).get
    new Verification(funspec.lts.Lts.sim)
      .verify(atycv.visit(pre, (vars, types)), ptycv.visit(p, (vars, types)), atycv.visit(post, (vars, types)))
  }

  @Test def assignment(): Unit = {
    assertTrue(verify("{let a = !x in a = 1} x := 2 {let b = !x in b = 2}"))
    // A wrong post condition gives false rather than an exception.
    assertFalse(verify("{let a = !x in a = 1} x := 2 {let b = !x in b = 1}"))
  }

  @Test def dereferenceThenAssignment(): Unit =
    assertTrue(verify("{let a = !x in a = 1} let v = !x in x := v + 1 {let b = !x in b = 2}"))

  @Test def predicateInThePreCondition(): Unit = {
    // full(b) holds when the cell b points to is positive. Adding 1 keeps it true (1 becomes 2);
    // subtracting 1 may not (1 becomes 0).
    val full = "(rec full(b : ref(int)). let v = !b in v > 0)(x)"
    assertTrue(verify(s"{$full} let v = !x in x := v + 1 {$full}"))
    assertFalse(verify(s"{$full} let v = !x in x := v - 1 {$full}"))
    // The predicate on x is carried across the separating conjunction while only k's cell changes.
    assertTrue(verify(s"{$full * (let a = !k in a = 1)} k := 2 {$full * (let a = !k in a = 2)}"))
  }

  @Test def allocation(): Unit =
    // var(5) allocates a fresh cell r, and p is made to point at it, so reading through p then q
    // gives 5.
    assertTrue(verify("{let q = !p in true} let r = var(5) in p := r {let q = !p in let v = !q in v = 5}"))

  @Test def conditional(): Unit =
    assertTrue(verify("{let a = !x in a = 0} if n > 0 then x := 1 else x := 2 {let b = !x in b > 0}"))

  @Test def loopWithItsInvariant(): Unit = assertTrue(verify("{let u = !c in let m = !k in (u = true and m = 0)} " +
    "while !c invariant (let u = !c in let m = !k in m >= 0) do (let j = !k in (k := j + 1; c := false)) " +
    "{let u = !c in let m = !k in (u = false and m >= 0)}"))

  @Test def loopBodyThatBreaksItsInvariant(): Unit = {
    // Starting from m = 0, one pass of the body leaves k holding -1, so m >= 0 no longer holds
    // after the body.
    val e = try { verify("{let u = !c in let m = !k in m = 0} while !c invariant (let u = !c in let m = !k in m >= 0) " +
      "do (let j = !k in k := j - 1) {true}"); "" } catch { case e: Exception => e.getMessage }
    assertEquals("failed to preserve inv", e)
  }

  @Test def aCellTheProgramDoesNotOwn(): Unit = {
    // The pre condition holds only x's cell, so writing k is rejected with an exception rather
    // than a false verdict.
    val e = try { verify("{let a = !x in a = 1} k := 2 {true}"); "" } catch { case e: Exception => e.getMessage }
    assertEquals("program does not comply to the specification", e)
  }
}
