/*
 * Runs funspec's entry point with files written to temporary files, capturing input, output and
 * error through Console, and checks the printed results and error lines. The test makers are also
 * run with scripted answers to write a file that funspec then checks.
 */
package funspec.main

import java.io.{ByteArrayOutputStream, File, StringReader}
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

object FunSpecMainTest {
  /** Runs a program's start with the given input; answers what it printed and its errors */
  def run(main: Array[String] => Unit, input: String, args: String*): (String, String) = {
    val (out, err) = (new ByteArrayOutputStream, new ByteArrayOutputStream)
    // Only Scala's Console is redirected, so only what is written through Console is captured.
    Console.withIn(new StringReader(input)) { Console.withOut(out) { Console.withErr(err) { main(args.toArray) } } }
    (out.toString, err.toString)
  }

  /**
   * Writes the text as UTF-8 to a new temporary file with the given extension, removed at exit,
   * and answers its path.
   */
  def file(ext: String, text: String): String = {
    val f = File.createTempFile("front", ext)
    f.deleteOnExit()
    Files.write(f.toPath, text.getBytes("UTF-8")).toString
  }
}

class FunSpecMainTest {
  import FunSpecMainTest._

  @Test def fileRunsElementByElement(): Unit = {
    val (out, err) = run(FunSpec.main, "", file(".fsp",
      "type node = rec t. ref([val : int, next : t])\nlist(x : node) = let r = unfold[node] x in if r = null then emp else let c = !r in list(c.next)\n" +
      "x : int\ny : ref(int), w : node\nx >= 0 ==>@true x + 1 > 0\ny > 0 ==> x > 0\nx > 0 <==@true, ==>@true x > 1\n" +
      "list(w) ==>@false (let r = unfold[node] w in r = null)\nshow vars"))
    assertTrue(out, out.contains("x >= 0 ==> x + 1 > 0: true") && out.contains("x > 0 ==> x > 1: false") && out.contains("x > 1 ==> x > 0: true"))
    assertTrue(out, out.contains("y : ref(int)\nw : node"))
    val errs = err.split("\n").toList
    assertTrue(err, errs.size == 2 && errs(0).startsWith("[ERROR] WrongType: [6.1]") && errs(1).endsWith("[7.1] expected true found false"))
  }

  // A test maker's file, answered at its prompts, checked by funspec: the three results hold
  def checkMade(main: Array[String] => Unit, answers: String*): Unit = {
    // The last input line is this file's path; the seed fixes the maker's random choices so the
    // three results are reproducible.
    val f = file(".fsp", "")
    scala.util.Random.setSeed(7)
    run(main, (answers :+ f).mkString("", "\n", "\n"))
    val (out, err) = run(FunSpec.main, "", f)
    assertEquals(out + err, 3, out.split("\n").count(_.endsWith(": true")))
    assertEquals(out, "", err)
  }

  @Test def testMakerFileHolds(): Unit = checkMade(TestMaker.main, "3", "true", "false", "false")

  @Test def testMakerConditionalFileHolds(): Unit = checkMade(TestMakerConditional.main, "3", "false", "true", "true")
}
