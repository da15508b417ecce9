package improve
package program
package visitor

import scalax.visitor._

class ExpressionBoundNames extends BoundNamesVisitor[Expression] {
  /**
   * Every leaf yields the empty set, so the result is always empty unless an unsupported form
   * throws.
   */
  def visit(e: Expression, a: Arg): Result = e match {
    case Record(fields) => fields.foldLeft(Set[Name]())((r, x) => r ++ visit(x._2))
    case Projection(rec, lbl) => visit(rec)
    case e : BinaryExpression => visit(e.left) ++ visit(e.right)
    case e : UnaryExpression => visit(e.e)
    case Identifier(_) => Set[Name]()
    case Value(_) => Set[Name]()
    case Fold(_, _, b) => visit(b)
    case Unfold(_, b) => visit(b)
    case _ => throw new VisitorException("Expression " + e + " not supported")
  }
}
