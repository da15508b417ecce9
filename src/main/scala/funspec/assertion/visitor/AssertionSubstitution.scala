/*
 * Substitutes a term for a name throughout an assertion tree, skipping binder bodies where a
 * binder would shadow the name or capture the term. visit unpacks the (name, term) pair and calls
 * subst, which walks assertions recursively and sends embedded terms to tv. tfnv gives the
 * replacement's free names for the capture checks, and afnv is passed on only when a Recursor is
 * rebuilt.
 */
package funspec.assertion.visitor

import funspec.assertion._
import funspec.implicits.AssertionImplicits._
import scala.collection.immutable.Bag
import scalax.visitor.{FreeNamesVisitor, SubstitutionVisitor, _}

class AssertionSubstitution(tv: SubstitutionVisitor[Term, Term],
                                  afnv: FreeNamesVisitor[Assertion],
                                  tfnv: FreeNamesVisitor[Term]) 
       extends SubstitutionVisitor[Assertion, Term] {

  def visit(e: Assertion, a: (String, Term)): Assertion = subst(a._1, a._2, e)
  
  def subst(x: String, t: Term, a: Assertion): Assertion = a match {

    case e : BoolAssertion => e

    case If(c, thenA, eelse)
      => If(tv.visit(c, (x, t)), subst(x, t, thenA), subst(x, t, eelse))

    case Let(y, u, in) if (x != y && !tfnv.visit(t).contains(y))
      => Let(y, tv.visit(u, (x, t)), subst(x, t, in))

    // the bound name shadows x or would capture a free name of t
    case Let(y, u, in) =>
      Let(y, tv.visit(u, (x, t)), in)

    case LetDeref(y, z, in) if (x != y && !tfnv.visit(t).contains(y))
      => LetDeref(y, tv.visit(z, (x, t)).asInstanceOf[Id], subst(x, t, in))

    case LetDeref(y, z, in) =>
      LetDeref(y, tv.visit(z, (x, t)).asInstanceOf[Id], in)

    case Sep(left, right) => Sep(subst(x, t, left), subst(x, t, right))

    case And(left, right) => And(subst(x, t, left), subst(x, t, right))

    case SpatAnd(left, right) => SpatAnd(subst(x, t, left), subst(x, t, right))

    case SepBag(bag) =>
      val bagm = bag.map(e => subst(x, t, e))
      SepBag(Bag[Assertion]() ++ bagm)

    case AndSet(set) => AndSet(set.map(e => subst(x, t, e)))

    case SpatAndSet(set) => SpatAndSet(set.map(e => subst(x, t, e)))

    case Not(a) => Not(subst(x, t, a))

    case Emp => Emp

    case Relational(op, left, right) => Relational(op, tv.visit(left, (x, t)), tv.visit(right, (x, t)))

    case RecApp(a, l) => RecApp(subst(x, t, a), l.map(e => tv.visit(e, (x, t))))

    // Only an identifier renames the variable: substituting Id z for x turns RecursionVariable x
    // into z, and any other term leaves it as is.
    case RecursionVariable(y, isSpat, ty) if x == y =>
      t match {
        case Id(z, _) => RecursionVariable(z, isSpat, ty)
        case _ => a
      }

    case r @ RecursionVariable(_, _ , _) => r

    case Recursor(rv, l, b, ty) =>
      val tfn = tfnv.visit(t)
      // The body is substituted only when x is neither rv nor a parameter name and none of these
      // binders is free in t; otherwise the whole recursor is returned unchanged.
      if (x != rv && !l.exists(e => e._1 == x) && !tfn.contains(rv) && !l.exists(e => tfn.contains(e._1)))
        Recursor(rv, l, subst(x, t, b), ty)(this, afnv)
      else a

    case p : PatternAssertion => t match {
      // A pattern is replaced only when the replacement is itself an assertion and the names
      // match.
      case b : Assertion => if (p.name == x) b else p
      case _ => p
    }

    // Any other abstract assertion has no substitution rule and aborts the walk.
    case a : AbstractAssertion => throw new VisitorException(s"Assertion $a not supported")

  }

}
