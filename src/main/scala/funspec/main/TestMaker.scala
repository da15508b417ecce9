/*
 * Builds a random test file of separation-logic assertions over n integer references. It asks for
 * a variable count, two layout flags, an aliasing flag and a file name. It then shuffles the order
 * of x_i bindings into a left and a right assertion and writes both after a type context, in a
 * fixed layout split by ";;".
 */
package funspec.main

import funspec.assertion.{And, Assertion, Emp, Id, LetDeref, Relational, Sep}
import funspec.ttype.{IntType, RefType}

import java.io.{File, PrintWriter}
import scala.util.Random

object TestMaker {
  def main(args: Array[String]): Unit = {
    val n = readLine("number of variables > ").toInt
    // The first answer picks the Sep layout for the left assertion, the second for the right.
    val style = (readLine("*-separated > ").toBoolean, readLine("*-separated > ").toBoolean)
    val plain = readLine("direct aliasing > ").toBoolean
    val fileName = readLine("output file name > ")
    makeRandomTestFile(n, style, plain, fileName)
  }

  protected def makeRandomTestFile(n: Int, style: (Boolean, Boolean) = (false, false), plain: Boolean = true, fileName: String): String = {
    val range = Range(0, n)
    var left: Assertion = Emp
    var right: Assertion = Emp
    val b = range.map(e => {
      val idl = Id("y" + e, Some(RefType(IntType)))
      val idr = Id("z" + e, Some(RefType(IntType)))
      Relational("=", idl, idr)
    })
    var z = "z"
    if (plain) {
      z = "y"
    }
    // When not plain, the right side reads z_i and needs y_i = z_i equalities; for n=2 eqs is
    // And(y1=z1, And(y0=z0, Emp)).
    val eqs = if(plain) Emp else b.foldLeft[Assertion](Emp)((r, e)
      => And(e, r))

    if (style._1) {
      // Here each binding carries its own copy of eqs as body, joined by Sep and ending in Emp.
      left = Random.shuffle(range.toList).foldLeft[Assertion](Emp)((r, e) => {
        Sep(LetDeref("x" + e, Id("y" + e, Some(RefType(IntType))), eqs), r)
      })
    } else {
      // The last shuffled index becomes the outermost LetDeref, with eqs innermost.
      left = Random.shuffle(range.toList).foldLeft[Assertion](eqs)((r, e) => {
        LetDeref("x" + e, Id("y" + e, Some(RefType(IntType))), r)
      })
    }

    if (style._2) {
      // Unlike the left, each binding body is Emp and the Sep chain ends in eqs.
      right = Random.shuffle(range.toList).foldLeft[Assertion](eqs)((r, e) => {
        Sep(LetDeref("x" + e, Id(z + e, Some(RefType(IntType))), Emp), r)
      })
    } else {
      right = Random.shuffle(range.toList).foldLeft[Assertion](eqs)((r, e) => {
        LetDeref("x" + e, Id(z + e, Some(RefType(IntType))), r)
      })
    }

    val out = new PrintWriter(new File(fileName), "UTF-8")
    out.println("/** RANDOM GENERATED TEST **/")
    out.println(";;")
    out.println()
    out.println(";;")
    out.println()
    if(plain) {
      // The plain context declares only y_i; otherwise y_i and z_i pairs.
      out.println(range.map(e => "y" + e + ":ref(int)").mkString(",") + ";;")
    } else {
      out.println(range.map(e => "y" + e + ":ref(int), z"+e+":ref(int)").mkString(",") + ";;")
    }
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
