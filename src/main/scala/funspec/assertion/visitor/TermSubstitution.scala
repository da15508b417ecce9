/*
 * Replaces each identifier with a given name by a replacement term throughout a term. Every other
 * node is rebuilt with its original labels, operators and types. Values are left as they are.
 */
package funspec.assertion
package visitor

import scalax.visitor._

class TermSubstitution extends SubstitutionVisitor[Term, Term] {

  /**
   * The pair holds the name to replace first and the replacement term second.
   */
  override def visit(e: Term, a: (String, Term)): Term = subst(a._1, a._2, e)

  def subst(x: String, t1: Term, t2: Term): Term = t2 match {
    case v: Value => v
    case Record(l, ty) => Record(l.map(e => (e._1, subst(x, t1, e._2))), ty)
    case Projection(r, label, ty) => Projection(subst(x, t1, r), label, ty)
    case BinaryTerm(op, l, r, ty) => BinaryTerm(op, subst(x, t1, l), subst(x, t1, r), ty)
    case UnaryTerm(op, t, ty) => UnaryTerm(op, subst(x, t1, t), ty)
    // Matching is by name string, so substituting a term for "x" in the operator term x plus y
    // gives that term plus y.
    case id: Identifier => if (id.getName == x) t1 else id
    case Fold(ty, expr, t) => Fold(ty, subst(x, t1, expr), t)
    case Unfold(ty, expr, t) => Unfold(ty, subst(x, t1, expr), t)
    // Any other term kind fails rather than being copied through.
    case t: AbstractTerm => throw new VisitorException(s"Term $t not supported")
  }
}
