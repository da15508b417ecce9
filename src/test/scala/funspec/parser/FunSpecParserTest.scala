/*
 * Tests funspec's parser. Printed assertions and types must parse back to equal values. The
 * generated and sectioned test-file forms and the sim statements must give items with matching
 * TypeTags. Failures must carry the expected line, column and message.
 */
package funspec.parser

import funspec.assertion._
import funspec.implicits.AssertionImplicits._
import funspec.implicits.TypeImplicits.atysv
import funspec.ttype._
import org.junit.Assert._
import org.junit.Test
import scalax.ttype.TypeDef

import scala.reflect.runtime.universe.{typeOf, TypeTag}

class FunSpecParserTest {
  /**
   * The parser's visitors come from funspec's implicits.
   */
  val parser = new FunSpecParser { def assertion_fnv = afnv; def assertion_sv = asv; def assertion_tysv = atysv }
  import parser._

  /**
   * A failed parse fails the test; the Nil after it only satisfies the result type.
   */
  def items(src: String): List[(Any, TypeTag[_])] = parseSimTest(src) match {
    case Success(l, _) => l
    case ns: NoSuccess => fail(ns.toString); Nil
  }
  def x = Id("x", None)
  def b(op: String, l: Term, r: Term) = BinaryTerm(op, l, r, None)
  val node = RecursiveType("t", RefType(RecordType(List("val" -> IntType, "next" -> TypeVariable("t")))))

  @Test def printedAssertionsAndTypesReadBack(): Unit = {
    // Together with the lines below, this builds an assertion covering every construct the printer
    // writes, nested to exercise precedence, a negative literal and parenthesization, which
    // toString then parseAll must give back unchanged.
    val rel = Relational(">=", b("-", x, b("-", NumLit(1), NumLit(-2))), Projection(Unfold(node, x, None), "val", None))
    val deref = LetDeref("a", Id("y", None), And(rel, Not(Relational("=", x, NullLit(None)))))
    val rec = Recursor("p", List("a" -> node), If(b("or", BoolLit(true), b("=", x, Record(List("f" -> NumLit(1)), None))), Emp,
      RecApp(RecursionVariable("p", None, None), List(Fold(node, x, None)))), None)
    val a = Sep(Sep(deref, PatternAssertion("P", Some(BoolType))), SpatAnd(Let("z", UnaryTerm("-", x, None), rel), Sep(rel, RecApp(rec, List(x)))))
    assertEquals(a, parseAll(assertion, a.toString).get)
    val ty = FunType(List(SumType(List("nil" -> RecordType(Nil), "cons" -> node))), RefType(FunType(Nil, BoolType)))
    // Types round-trip the same way through ftypes.typ.
    assertEquals(ty, parseAll(ftypes.typ, ty.toString).get)
  }

  @Test def startTestFormGivesDeclarationAndCheck(): Unit = {
    // A header comment, a declaration, the left side, the relations with expected answers and the
    // right side, separated by blank lines, give one declaration item and one check item.
    val l = items("/** GENERATED TEST **/\nx:int\n\nx >= 0\n\n==>@true, <==@true, ===@true\n\nx + 1 > 0\n")
    assertEquals(List(("x", IntType), (Relational(">=", x, NumLit(0)), List(("==>", Some(true)), ("<==", Some(true)), ("===", Some(true))),
      Relational(">", b("+", x, NumLit(1)), NumLit(0)))), l.map(_._1))
    assertTrue(l(0)._2.tpe <:< typeOf[(String, AssertionType)])
    assertTrue(l(1)._2.tpe <:< typeOf[(Assertion, List[(String, Option[Boolean])], Assertion)])
  }

  @Test def sectionedFormGivesDefinitionsAndLocalCheck(): Unit = {
    // ';;' ends each section. The last line lists the answers for ==>, <== and === in that order,
    // and the declarations and check form a single third item.
    val l = items("type node = rec t. ref([val : int, next : t]) ;;\nlist(x : node) = let c = !x in list(c.next) ;;\n" +
      "y0:ref(int),z0:ref(int);;\nlet x0 = !y0 in emp;;\nlet x0 = !z0 in emp;;\ntrue, false, true\n")
    // Parameter types stay as written: x : node is a TypeVariable, not the definition.
    assertEquals(List(TypeDef("node", node), LetRecDef("list", List("x" -> TypeVariable("node")),
      LetDeref("c", x, RecApp(RecursionVariable("list", None, None), List(Projection(Id("c", None), "next", None)))))), l.take(2).map(_._1))
    assertTrue(l(0)._2.tpe <:< typeOf[TypeDef[AssertionType]])
    val (decls, (_, rels, _)) = l(2)._1
    assertEquals(List("y0" -> RefType(IntType), "z0" -> RefType(IntType)), decls)
    assertEquals(List(("==>", Some(true)), ("<==", Some(false)), ("===", Some(true))), rels)
    assertTrue(l(2)._2.tpe <:< typeOf[(List[(String, AssertionType)], (Assertion, List[(String, Option[Boolean])], Assertion))])
  }

  @Test def statementsAndCommands(): Unit = {
    // clear types gives SimClear(true, false) and show vars gives SimShow(false, true); n : int |-
    // … pairs the local declarations with the check.
    val l = items("x : int, w : ref(int)\nclear types show vars\nn : int |- n > 0 ===@false emp").map(_._1)
    assertEquals(List(("x", IntType), ("w", RefType(IntType)), SimClear(true, false), SimShow(false, true)), l.take(4))
    assertEquals((List("n" -> IntType), (Relational(">", Id("n", None), NumLit(0)), List(("===", Some(false))), Emp)), l(4))
  }

  @Test def errorsGiveLineAndColumn(): Unit = {
    // Each source maps to line, column and message of its failure; the out-of-range number is
    // reported at column 26, right after its eleven digits.
    val checks = Map("x : int\nx >= ==> x > 0" -> (2, 6, "term expected"), "let in = 1 in emp ==> emp" -> (1, 5, "name expected, in is a keyword"),
      "x = 1 * y = 2 ==> emp" -> (1, 11, "==>, <== or === expected"), "x > 0 ==> x > 99999999999" -> (1, 26, "99999999999 is out of range"))
    for ((src, (line, col, msg)) <- checks) parseSimTest(src) match {
      case ns: NoSuccess => assertEquals(src, (line, col, msg), (ns.next.pos.line, ns.next.pos.column, ns.msg))
      case s => fail(s.toString)
    }
    val (a: Assertion, _, _) = items("\n\n  x > 0 ==> emp").head._1
    assertEquals((3, 3), (a.pos.line, a.pos.column))
    val (LetDeref(_, y, RecApp(p, _)), _, _) = items("let a = !zz in\n bogus(a) ==> emp").head._1
    assertEquals(List((1, 10), (2, 2)), List(y.pos, p.pos).map(q => (q.line, q.column)))
  }
}
