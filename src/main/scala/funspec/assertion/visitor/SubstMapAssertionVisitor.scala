/*
 * Substitutes variables in a term from the map, descending through Fold bodies and Record fields;
 * values and unmapped variables stay, other input throws.
 */
package funspec.assertion.visitor

import funspec.assertion._
import scalax.util.Variable
import scalax.visitor.SubstMapVisitor

class SubstMapAssertionVisitor extends SubstMapVisitor[Any,Any,Variable,Any] {

  def visit(e : Any, a : Map[Variable,Any]) : Any =
    e match {
      case a0 : Variable => a.get(a0).getOrElse(a0)
      case _ : Value => e
      case Fold(ty,e0,mu) => Fold(ty,visit(e0, a).asInstanceOf[Term],mu)
      case Record(l,ty) => Record(l.map(x => (x._1, visit(x._2,a).asInstanceOf[Term])),ty)
      case _ => throw new Exception("not supported!")
    }

}
