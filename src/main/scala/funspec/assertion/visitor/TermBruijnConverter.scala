/*
 * Rewrites a term so that identifiers found in the given environment become IdIdx nodes that carry
 * their position. Every other constructor is rebuilt from converted subterms, with its labels and
 * types unchanged.
 */
package funspec.assertion.visitor

import scalax.util._
import scalax.visitor._

import funspec.assertion._
import funspec.ttype._

class TermBruijnConverter extends Visitor[Term, Term, SeqEnvironment[AssertionType]] {

  def visit(e: Term, a: SeqEnvironment[AssertionType]): Term = {
    toBruijnAuxTerm(e, a)
  }

  def toBruijnAuxTerm(t: Term, bc: SeqEnvironment[AssertionType]): Term = t match {
    case Record(l, ty) => Record(l.map({ case (k, v) =>
      val vconv = toBruijnAuxTerm(v, bc)
      (k, vconv)}), ty)
    case Projection(r, label, ty) => Projection(toBruijnAuxTerm(r, bc), label, ty)
    case BinaryTerm(op, left, right, ty) => BinaryTerm(op,
      toBruijnAuxTerm(left, bc),
      toBruijnAuxTerm(right, bc),
      ty)
    case UnaryTerm(op, t, ty) => UnaryTerm(op, toBruijnAuxTerm(t, bc), ty)
    // A name the environment does not find stays a plain Id. A found name keeps its name next to
    // the index, and the equivalence check ignores that name.
    case Id(n, ty) => bc.findIdx(n) match {
      case None => Id(n, ty)
      case Some(i) => IdIdx(n, i, ty)
    }
    case t: Value => t
    case Fold(ty, e, tty) => Fold(ty, toBruijnAuxTerm(e, bc), tty)
    case Unfold(ty, e, tty) => Unfold(ty, toBruijnAuxTerm(e, bc), tty)
    // Unsupported forms fail here rather than passing through unconverted.
    case t: AbstractTerm => throw VisitorException(s"Term $t not supported")
  }
}
