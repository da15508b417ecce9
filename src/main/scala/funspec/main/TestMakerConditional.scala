/*
 * Reads settings from the console, builds two random assertions over n reference variables and
 * writes them with a declaration line to a test file. Each variable gets an if-then-else that
 * yields false when it is null and otherwise dereferences it into x. The style pair chooses, for
 * each side, between conjoining these guards with Sep and nesting them inside one another. When
 * plain is false, the right side uses z variables, and the yi = zi equalities are carried along.
 */
package funspec.main

import java.io.{PrintWriter, File}

import funspec.assertion._
import funspec.ttype._

import scala.util.Random

/**
 * Helper class to create large random test cases. (with if-then-else)
 */
object TestMakerConditional {

  def main(args: Array[String]): Unit = {
    val n = readLine("number of variables > ").toInt
    // The two prompts are read in order: the first sets the left-hand style and the second the
    // right-hand style.
    val style = (readLine("*-separated > ").toBoolean, readLine("*-separated > ").toBoolean)
    val plain = readLine("direct aliasing > ").toBoolean
    val fileName = readLine("output file name > ")
    makeRandomTestFile(n, style, plain, fileName)
  }

  protected def makeRandomTestFile(n: Int, style: (Boolean, Boolean) = (false, false), plain: Boolean = true, fileName: String): String = {
    val range = Range(0, n)
    var left : Assertion = Emp
    var right : Assertion = Emp

    val b = range.map(e => Relational("=",Id("y"+e, Some(RefType(IntType))),Id("z"+e, Some(RefType(IntType))))) // yi = zi
    var z = "z" // prefix of the variables on the right hand side
    if (plain) z = "y"

    // For example, with n = 2 and plain false, the fold yields And(y1=z1, And(y0=z0, Emp)).
    val eqs = if (plain) (Emp:Assertion) else b.foldLeft(Emp: Assertion)((r, e) => And(e, r))
    if (style._1) { // heap on the left hand side
      // Each shuffled index wraps the accumulator in Sep, and every guard's body repeats eqs.
      left = Random.shuffle(range.toList).foldLeft(Emp: Assertion)((r, e) => Sep(If(BinaryTerm("=",Id("y"+e, Some(RefType(IntType))),NullLit(Some(RefType(IntType))), Some(BoolType)), BoolAssertion(false), LetDeref("x"+e,Id("y"+e, Some(RefType(IntType))), eqs)), r))
    }
    else {
      // foldLeft makes the first shuffled index the innermost guard around eqs and the last index
      // the outermost.
      left = Random.shuffle(range.toList).foldLeft(eqs)((r, e) => If(BinaryTerm("=",Id("y"+e, Some(RefType(IntType))),NullLit(Some(RefType(IntType))), Some(BoolType)), BoolAssertion(false), LetDeref("x"+e,Id("y"+e, Some(RefType(IntType))), r)))
    }
    if (style._2) { // heap on the right hand side
      right =  Random.shuffle(range.toList).foldLeft(eqs)((r, e) => Sep(If(BinaryTerm("=",Id(z+e, Some(RefType(IntType))), NullLit(Some(RefType(IntType))), Some(BoolType)), BoolAssertion(false), LetDeref("x"+e,Id(z+e, Some(RefType(IntType))), Emp)), r))
    }
    else {
      // Same nesting as the left side, but over z or y names depending on plain.
      right = Random.shuffle(range.toList).foldLeft(eqs)((r, e) => If(BinaryTerm("=",Id(z+e, Some(RefType(IntType))), NullLit(Some(RefType(IntType))), Some(BoolType)), BoolAssertion(false), LetDeref("x"+e,Id(z+e, Some(RefType(IntType))), r)))
    }

    val out = new PrintWriter(new File(fileName),"UTF-8")
    out.println("/** RANDOM GENERATED TEST **/")
    out.println( ";;")
    out.println()

    out.println( ";;")
    out.println()

    // When plain is false, each yi is declared next to its zi.
    if (plain) out.println(range.map(e => "y" + e + ":ref(int)").mkString(",") + ";;")
    else out.println(range.map(e => "y" + e + ":ref(int), z" + e + ":ref(int)").mkString(",") + ";;")
    out.println()

    out.println(left + ";;")
    out.println()

    out.println(right + ";;")
    out.println()

    out.println("true, true, true")
    out.println()

    out.flush()
    out.close()

    fileName
  }

}
