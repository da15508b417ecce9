/*
 * Gathers the names of every identifier in an expression as a set, descending through records,
 * projections, operators, folds and unfolds. Values add nothing, and other forms raise a
 * `VisitorException`.
 */
package improve
package program
package visitor

import scalax.visitor._

class ExpressionFreeNames extends FreeNamesVisitor[Expression] {
  def visit(e: Expression, a: Arg): Result = e match {
    case Record(fields, _) => fields.foldLeft(Set[Name]())((r, x) => r ++ visit(x._2))
    case Projection(rec, lbl, _) => visit(rec)
    case e : BinaryExpression => visit(e.left) ++ visit(e.right)
    case e : UnaryExpression => visit(e.e)
    case id : Identifier => Set(id.getName)
    case _: Value => Set[Name]()
    case Fold(_, b, _) => visit(b)
    case Unfold(_, b, _) => visit(b)
    case _ => throw new VisitorException("Expression " + e + " not supported")
  }
}
