/*
 * Feeds a five-line .imp file to the command-line entry point and checks that the three triples
 * print true, false, true even though the mistyped fourth line fails between them.
 */
package improve.main

import funspec.main.FunSpecMainTest.{file, run}
import org.junit.Assert._
import org.junit.Test

class ImProVeMainTest {
  @Test def fileRunsElementByElement(): Unit = {
    val (out, err) = run(ImProVe.main, "", file(".imp", "x : ref(int)\n{let a = !x in a = 1} x := 2 {let b = !x in b = 2}\n" +
      "{let a = !x in a = 1} x := 2 {let b = !x in b = 1}\nx := true\n{let a = !x in a = 1} let v = !x in x := v + 1 {let b = !x in b = 2}"))
    assertEquals(out, List("true", "false", "true"), out.split("\n").toList.filter(l => l == "true" || l == "false"))
    // Position 4.6 is the `true` assigned to the int cell x, and that one element gives the only
    // error line.
    assertTrue(err, err.startsWith("[ERROR] WrongType: [4.6]") && err.split("\n").length == 1)
  }
}
