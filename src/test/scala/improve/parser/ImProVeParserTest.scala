/*
 * Checks the program parser three ways. A hand-built program that uses most constructs must print
 * and parse back to an equal tree. A multi-statement source must yield each statement's value in
 * order, each with a type tag. A syntax error must report its line, column and message.
 */
package improve.parser

import funspec.assertion.{Assertion, Emp, LetDeref => ALetDeref, Relational, Id => AId, NumLit => ANumLit}
import funspec.implicits.AssertionImplicits._
import improve.implicits.TypeImplicits.tysv
import improve.program._
import improve.ttype._
import org.junit.Assert._
import org.junit.Test
import scalax.ttype.TypeDef

import scala.reflect.runtime.universe.typeOf

class ImProVeParserTest {
  /**
   * Fills in the members the parser leaves abstract with values from the implicits imported above,
   * then imports its grammar rules and result types.
   */
  val parser = new ImProVeParser {
    def assertion_sv = asv; def assertion_fnv = afnv; def assertion_tysv = funspec.implicits.TypeImplicits.atysv; def program_tysv = tysv
  }
  import parser._

  /**
   * Parsed nodes carry no type yet (None), so the expected trees are built the same way.
   */
  def id(x: String) = Id(x, None)
  def b(op: String, l: Expression, r: Expression) = BinaryExpression(op, l, r, None)

  @Test def printedProgramsReadBack(): Unit = {
    // A list node: a reference to a record whose `n` field has the node's own recursive type.
    val node = RecursiveType("t", RefType(RecordType(List("v" -> IntType, "n" -> TypeVariable("t")))))(tysv)
    val e = b("and", UnaryExpression("not", b("=", Projection(Unfold(node, id("r"), None), "n", None), NullLit(None)), None), BoolLit(true))
    val body = SeqComp(LetDeref("j", id("k"), Assign(id("k"), b("+", id("j"), UnaryExpression("-", NumLit(1), None)))), Assign(id("c"), BoolLit(false)))
    val p = SeqComp(SeqComp(Skip, If(e, LetAlloc("r", Record(List("v" -> NumLit(1)), None), Skip), Let("z", Fold(node, id("r"), None), Skip))),
      While(id("c"), ALetDeref("m", AId("k", None), Relational(">=", AId("m", None), ANumLit(0))), body))
    // Printing with toString and parsing the text again must give back exactly the same tree.
    assertEquals(p, parseAll(program, p.toString).get)
  }

  @Test def statementsGiveTheirShapes(): Unit = {
    // `x : cell, n : int` gives one pair per name, and `clear vars show` gives two commands:
    // Clear(false, true) and a bare Show(true, true).
    val Success(l, _) = parseProgramTest("type cell = ref(int)\nx : cell, n : int\nclear vars show\n" +
      "{let a = !x in a = 1} x := n; skip {emp}\nm : int |- x := m\nskip")
    assertEquals(List(TypeDef("cell", RefType(IntType)), ("x", TypeVariable("cell")), ("n", IntType), Clear(false, true), Show(true, true),
      (ALetDeref("a", AId("x", None), Relational("=", AId("a", None), ANumLit(1))), SeqComp(Assign(id("x"), id("n")), Skip), Emp),
      (List("m" -> IntType), Assign(id("x"), id("m"))), Skip), l.map(_._1))
    // The second component of each result carries a type tag, so a caller can tell a type
    // definition from a declaration, a triple or a judgement.
    val tags = l.map(_._2.tpe)
    assertTrue(tags(0) <:< typeOf[TypeDef[ProgramType]] && tags(1) <:< typeOf[(String, ProgramType)])
    assertTrue(tags(5) <:< typeOf[(Assertion, Program, Assertion)] && tags(6) <:< typeOf[(List[(String, ProgramType)], Program)])
  }

  @Test def errorsGiveLineAndColumn(): Unit = parseProgramTest("x : ref(int)\n{true} x := \n{true}") match {
    case ns: NoSuccess => assertEquals((3, 1, "term expected"), (ns.next.pos.line, ns.next.pos.column, ns.msg))
    case s => fail(s.toString)
  }
}
