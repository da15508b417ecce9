/*
 * Term simplifier that returns its input unchanged, doing no rewriting.
 */
package funspec.assertion
package visitor

import scalax.visitor._

class TermSimplifier extends Simplifier[Term] {
   override def visit(e: Term, a: Unit = ()): Term = e
}
