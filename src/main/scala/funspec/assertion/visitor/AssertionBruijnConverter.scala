/*
 * Rewrites a sequence of assertions so that every term goes through the term converter against a
 * scoped environment of assertion types, and recursion variables bound in that environment become
 * indexed ones. toBruijnAux walks each assertion recursively. The binders Let, LetDeref and
 * Recursor open a new scope with beginScope and associate their bound names before descending into
 * the body, while the bound term itself is converted in the outer scope. Any AbstractAssertion not
 * matched by an earlier case raises VisitorException.
 */
package funspec.assertion.visitor

import funspec.implicits._
import funspec.assertion._
import scalax.visitor.Visitor
import scalax.visitor.SubstitutionVisitor
import scalax.visitor.FreeNamesVisitor
import scalax.util.SeqEnvironment
import funspec.ttype.AssertionType
import funspec.ttype.RefType
import scalax.visitor.VisitorException
import scala.collection.immutable.Bag

/**
  * This class implements a Visitor which converts assertions to canonical
  * DeBruijn form. This means that terms are replaced by DeBruijn terms.
  */
class AssertionBruijnConverter(
    tc: TermBruijnConverter,
    sv: SubstitutionVisitor[Assertion, Term],
    fnv: FreeNamesVisitor[Assertion])
    extends Visitor[Seq[Assertion], Seq[Assertion], SeqEnvironment[AssertionType]] {
  type Env = SeqEnvironment[AssertionType]

  override def visit(e: Seq[Assertion], a: Env): Seq[Assertion] = e.map(x => toBruijnAux(x, a))

  def toBruijnAux(a: Assertion, bc: Env): Assertion = {
    a match {
      case c: If => If(tc.visit(c.t, bc), toBruijnAux(c.`then`, bc), toBruijnAux(c.`eelse`, bc))
      case l: Let => {
        val nbc = bc.beginScope
        // x is visible only in the body, because t is converted with bc rather than nbc;
        // getType.get assumes t already carries a type.
        nbc.assoc(l.x, l.t.getType.get)
        Let(l.x, tc.visit(l.t, bc), toBruijnAux(l.a, nbc))
      }
      case LetDeref(x, y, a) => {
        val nbc = bc.beginScope
        // x takes the type the reference points to, so y's refined type must be a RefType or the
        // cast throws.
        nbc.assoc(x, y.getType.get.getRefinedType.asInstanceOf[RefType].t)
        LetDeref(x, tc.visit(y, bc).asInstanceOf[Identifier], toBruijnAux(a, nbc))
      }
      case c: Sep       => Sep(toBruijnAux(c.left, bc), toBruijnAux(c.right, bc))
      case c: And       => And(toBruijnAux(c.left, bc), toBruijnAux(c.right, bc))
      case c: SpatAnd   => SpatAnd(toBruijnAux(c.left, bc), toBruijnAux(c.right, bc))
      case c: SepBag    => {
         val bagm = c.bag map (toBruijnAux(_, bc))
         SepBag(Bag() ++ bagm)
      }
      case c: AndSet => AndSet(c.set.map(toBruijnAux(_, bc)))
      case c: SpatAndSet => SpatAndSet(c.set.map(toBruijnAux(_, bc)))
      case c: Not       => Not(toBruijnAux(c.a, bc))
      case c @ Recursor(r, p, a, ot) => {
        val nbc = bc.beginScope

        /* Add the recursion variable to the environment */
        nbc.assoc(r, c.getType().get)
        /* Add parameters to the environment */
        p foreach (x => nbc.assoc(x))
        Recursor(r, p, toBruijnAux(a, nbc), c.getType)(sv, fnv)
      }
      case c: RecApp => RecApp(toBruijnAux(c.a, bc), c.l map (x => tc.visit(x, bc)))

      case c: RecursionVariable => {
        /* try to find it in the type context */
        bc.findIdx(c.rv) match {
          case None => c

          case Some(i) => {
            IndexedRecursionVariable(c.rv, c.isSpat, i, c.getType())
          }
        }
      }
      case Emp                 => Emp
      case c: Relational       => Relational(c.op, tc.visit(c.left, bc), tc.visit(c.right, bc))
      case ba: BoolAssertion => ba
      case pa: PatternAssertion => pa
      case a: AbstractAssertion => throw new VisitorException(s"Assertion $a not supported")
    }
  }
}
