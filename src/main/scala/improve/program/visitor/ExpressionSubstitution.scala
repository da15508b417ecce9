package improve.program.visitor

import improve.program._

import scalax.visitor.{ SubstitutionVisitor,
                        VisitorException }

/**
 * Substitution [t1/x] t2 = t t1 after applying
 *
 *  lookup x [t1 / x] = t1
 * 
 *  forall y =/= x
 *  lookup y [t1 / x] = y
 * 
 *  [t1 / x] () = ()
 * 
 *  [t1 / x] < e1, ..., en > = 
 *    < [t1 / x] e1, ..., [t1 / x]en >
 * 
 *  [t1 / x] e.i = ([t1/x] e).i
 * 
 *  [t1 / x] e + e' = ([t1/x] e) + ([t1/x]e')
 * 
 *  [t1 / x] -e = -([t1/x]e)
 * 
 *  [t1 / x] fold e = fold [t1/x] e, and likewise unfold
 **/
class ExpressionSubstitution
    extends SubstitutionVisitor [Expression,Expression] {
  /**
    * Expression substitution
    */
  def visit (e : Expression, a : (String,Expression))
      : Expression =
    // The pair is (variable name, replacement expression).
    subst (a._1, a._2, e)

  def subst (x : String,
             t1 : Expression,
             t2 : Expression) : Expression =
    t2 match {
      case v : Value =>
        v
      case Record(ls, ty) =>
        // Labels and type annotations are kept; only field values are rewritten.
        Record(ls.map(e => (e._1, subst(x,t1,e._2))), ty)
      case Projection(r, l, ty) =>
        Projection(subst(x,t1,r), l, ty)
      case BinaryExpression(op, l, r, ty) =>
        BinaryExpression(op, subst(x,t1,l),
                         subst(x,t1,r), ty)
      case UnaryExpression(op, t, ty) =>
        UnaryExpression(op, subst(x,t1,t), ty)
      case Fold(ty, t, tty) =>
        Fold(ty, subst(x,t1,t), tty)
      case Unfold(ty, t, tty) =>
        Unfold(ty, subst(x,t1,t), tty)
      case i : Identifier =>
        // Identifiers match by name only; the replacement is inserted as is, since no handled form
        // binds a variable.
        if (i.getName == x)
          t1
        else
          i
      case _ =>
        throw VisitorException("Expression " + t2 + " not supported")
    }
}
