/*
 * Tests predicate definitions. checkLetRecDef checks a definition against the earlier ones, and
 * TypeChecker.expandDefs replaces each named application with its definition's recursor, through
 * nested uses.
 */
package funspec.core

import funspec.TypeChecker
import funspec.assertion._
import funspec.core.Fixture._
import funspec.implicits.AssertionImplicits._
import funspec.implicits.TypeImplicits._
import funspec.ttype._
import org.junit.Assert._
import org.junit.Test
import scalax.visitor.{NameNotFound, WrongArgumentsNumber}

class PredicateDefTest {
  /**
   * Applies a predicate by name through a RecursionVariable, to be resolved against the
   * definitions.
   */
  def call(p: String, args: Term*): Assertion = RecApp(RecursionVariable(p, Some(false), None), args.toList)
  val p = LetRecDef("pos", List("n" -> IntType), rel(">", id("n"), num(0)))
  val q = LetRecDef("wrap", List("m" -> IntType), call("pos", id("m")))

  @Test def definitionsCheckedAgainstEarlierOnes(): Unit = {
    LetRecDef.checkLetRecDef(env, denv, Seq(p), q)
    // wrap calls pos, so with no earlier definitions pos is not found; calling pos with two
    // arguments where one is declared is rejected.
    intercept[NameNotFound](LetRecDef.checkLetRecDef(env, denv, Nil, q))
    intercept[WrongArgumentsNumber](LetRecDef.checkLetRecDef(env, denv, Nil, LetRecDef("pos", List("n" -> IntType), call("pos", id("n"), id("n")))))
  }

  @Test def applicationsExpandedThroughEveryDefinition(): Unit = {
    val e = TypeChecker.expandDefs(call("both", id("x")), List(p, q, LetRecDef("both", List("k" -> IntType), And(call("wrap", id("k")), call("pos", id("k"))))))
    // The pattern requires both, wrap and the pos inside both to be inlined as recursors, each
    // applied to one argument, with x as the only free name.
    val RecApp(Recursor("both", _, And(RecApp(Recursor("wrap", _, RecApp(Recursor("pos", _, _, _), _), _), _), RecApp(Recursor("pos", _, _, _), _)), _), List(Id("x", _))) = e
    assertEquals(Set("x"), afnv.visit(e))
    assertTrue(typed(e).isTyped)
  }
}
