/*
 * Returns every term unchanged, doing no flattening of any kind.
 */
package funspec.assertion.visitor

import scalax.visitor._

import funspec.assertion._

class TermFlattener extends Visitor[Term, Term, Unit] {

  def  visit(e: Term, a: Unit = ()): Term = e

}
