/*
 * Collects the names bound within an expression by structural recursion. Identifiers and values
 * add nothing, so the result only combines results from subexpressions. Unsupported forms raise a
 * `VisitorException`.
 */
package improve
package program
package visitor

import scalax.visitor._

class ExpressionBoundNames extends BoundNamesVisitor[Expression] {
  def visit(e: Expression, a: Arg): Result = e match {
    case Record(fields, _) => fields.foldLeft(Set[Name]())((r, x) => r ++ visit(x._2))
    case Projection(rec, lbl, _) => visit(rec)
    case e : BinaryExpression => visit(e.left) ++ visit(e.right)
    case e : UnaryExpression => visit(e.e)
    case _: Identifier => Set[Name]()
    case _: Value => Set[Name]()
    case Fold(_, b, _) => visit(b)
    case Unfold(_, b, _) => visit(b)
    case _ => throw new VisitorException("Expression " + e + " not supported")
  }
}
