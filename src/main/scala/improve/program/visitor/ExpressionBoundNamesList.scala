/*
 * Walks expressions like the set-based bound-names visitor but returns a list, which keeps
 * left-to-right order and duplicates. Fold, unfold and other unlisted forms raise a
 * `VisitorException`.
 */
package improve
package program
package visitor

import scalax.visitor._

class ExpressionBoundNamesList extends BoundNamesListVisitor[Expression] {
  def visit(e: Expression, a: Arg): Result = e match {
    case Record(fields, _) => fields.foldLeft(List[Name]())((r, x) => r ++ visit(x._2))
    case Projection(rec, lbl, _) => visit(rec)
    case e : BinaryExpression => visit(e.left) ++ visit(e.right)
    case e : UnaryExpression => visit(e.e)
    case _: Identifier => Nil
    case _: Value => Nil
    case _ => throw new VisitorException("Expression " + e + " not supported")
  }
}
