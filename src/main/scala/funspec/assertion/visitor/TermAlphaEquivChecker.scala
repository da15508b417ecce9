/*
 * Decides whether two terms are equal up to the naming of indexed identifiers by walking both
 * trees in lockstep through eqa. Each matching constructor pair compares its fields, recurses into
 * subterms and also requires equal getType results.
 */
package funspec.assertion.visitor

import scalax.visitor._

import funspec.assertion._

class TermAlphaEquivChecker extends Visitor[(Term, Term), Boolean, Unit] {

  def visit(e: (Term, Term), a: Unit = ()): Boolean = {
    eqa(e._1, e._2)
  }

  def eqa(t: Term, u: Term): Boolean = (t, u) match {
    // Records match only if they have the same size, the same labels in the same order and
    // pairwise equivalent values, so reordered fields count as different.
    case (rec1@Record(l1, _), rec2@Record(l2, _)) => l1.size == l2.size &&
      l1.zip(l2).forall({ case ((k1, t1), (k2, t2)) => k1 == k2 && eqa(t1, t2)}) && rec1.getType == rec2.getType
    case (p1@Projection(r1, label1, _), p2@Projection(r2, label2, _)) =>
      eqa(r1, r2) && label1 == label2 && p1.getType == p2.getType
    case (b1@BinaryTerm(op1, left1, right1, _), b2@BinaryTerm(op2, left2, right2, _)) =>
      op1 == op2 && eqa(left1, left2) && eqa(right1, right2) && b1.getType == b2.getType
    case (u1@UnaryTerm(op1, term1, _), u2@UnaryTerm(op2, term2, _)) =>
      op1 == op2 && eqa(term1, term2) && u1.getType == u2.getType
    case (id1@Id(name1, _), id2@Id(name2, _)) => name1 == name2 && id1.getType == id2.getType
    // Indexed identifiers compare by index alone, so differently named references at the same
    // position are equivalent.
    case (i1@IdIdx(_, idx1, _), i2@IdIdx(_, idx2, _)) => idx1 == idx2 && i1.getType == i2.getType
    case (x: Value, y: Value) => x == y
    case (f1@Fold(ty1, e1, _), f2@Fold(ty2, e2, _)) => ty1 == ty2 && eqa(e1, e2) && f1.getType == f2.getType
    case (u1@Unfold(ty1, e1, _), u2@Unfold(ty2, e2, _)) => ty1 == ty2 && eqa(e1, e2) && u1.getType == u2.getType
    // Any pair of different constructors lands here.
    case _ => false
  }
}
