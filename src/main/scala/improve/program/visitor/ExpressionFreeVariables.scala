/*
 * Collects every identifier in an expression by recursive descent, taking the union over
 * subexpressions; values add nothing and any other node kind raises a VisitorException.
 */
package improve.program.visitor

import improve.program._

import scalax.visitor.{ FreeVariablesVisitor,
                        VisitorException }

/**
  * Returns the free variables of an expression
  */
class ExpressionFreeVariables
    extends FreeVariablesVisitor[Expression,Identifier] {
  def visit (e : Expression, a : Unit = ()) : Set[Identifier] =
    e match {
      case Record(l,_) =>
        // Labels are ignored; an empty record yields the empty set.
        l.foldLeft (Set () : Set[Identifier]) {
          case (r, (_,x)) =>
            r ++ visit(x)
        }
      case Projection(r,_,_) =>
        visit(r)
      case BinaryExpression(_,l,r,_) =>
        visit(l) ++ visit(r)
      case UnaryExpression(_,t,_) =>
        visit(t)
      // No case here binds names, so each identifier counts as free.
      case i : Identifier =>
        Set(i)
      case v : Value =>
        Set()
      case Fold(_,t,_) =>
        visit(t)
      case Unfold(_,t,_) =>
        visit(t)
      case _ =>
        throw VisitorException("Expression " + e + " not supported")
    }
}
