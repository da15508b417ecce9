/*
 * Decides whether two assertions are alpha-equivalent. Free identifiers of both sides are bound by
 * name to their types, both sides are converted to de Bruijn form, and the results are compared
 * structurally. Embedded terms go to the term checker. The fields matched with _, such as the
 * first field of Let and LetDeref, take no part in the comparison.
 */
package funspec.assertion.visitor

import funspec.assertion._
import funspec.ttype.AssertionType
import scalax.visitor._

class AssertionAlphaEquivChecker(bc:AssertionBruijnConverter,
          afvv:FreeVariablesVisitor[Assertion,Identifier],
          tc:TermAlphaEquivChecker) extends Visitor[(Assertion,Assertion),Boolean,Unit] {

  def visit(e:(Assertion,Assertion),a: Unit = ()) = {
    val env = scalax.util.SeqEnv[AssertionType]()
    val fids = Seq(e._1,e._2).flatMap(x => afvv.visit(x))
    // Every free identifier must carry a type; getType().get throws on None, so an untyped free
    // variable aborts the check.
    fids foreach { x => env.assoc( x.getName(),x.getType().get) }
    // both sides are converted to de Bruijn form in a fresh scope over their free variables
    // Both assertions are converted in one call and read back by position, first then second.
    val ebruijn = bc.visit(Seq(e._1,e._2), env.beginScope)
    val abruijn = ebruijn(0)
    val bbruijn = ebruijn(1)
    eqaAux(abruijn,bbruijn)
 }
   
 protected def eqaAux(a:Assertion,b:Assertion) : Boolean = {
    (a,b) match {
      case (If(et,et1,et2),If(bt,bt1,bt2)) =>
        tc.visit( (et,bt) ) && eqaAux(et1,bt1) && eqaAux(et2,bt2)
      case (Let(_,et,ea),Let(_,bt,ba)) =>
        tc.visit( (et,bt) ) && eqaAux(ea,ba)
      case (LetDeref(_,ey,ea),LetDeref(_,by,ba)) =>
        tc.visit( (ey,by) ) && eqaAux(ea,ba)
      case (Sep(e1,e2),Sep(b1,b2)) =>
        eqaAux(e1,b1) && eqaAux(e2,b2)
      case (And(e1,e2),And(b1,b2)) =>
        eqaAux(e1,b1) && eqaAux(e2,b2)
      case (SpatAnd(e1,e2),SpatAnd(b1,b2)) =>
        eqaAux(e1,b1) && eqaAux(e2,b2)
      case (Not(e1),Not(b1)) =>
        eqaAux(e1,b1)
      // Members are compared pairwise in order after the size check, since zip alone would
      // silently drop the longer side's tail; the same members in a different order compare
      // unequal.
      case (SepBag(e),SepBag(b)) =>
        (e.size == b.size) && (e.zip(b) forall { x => eqaAux(x._1,x._2) })
      case (AndSet(e),AndSet(b)) =>
        (e.size == b.size) && (e.zip(b) forall { x => eqaAux(x._1,x._2) })
      case (SpatAndSet(e),SpatAndSet(b)) =>
        (e.size == b.size) && (e.zip(b) forall { x => eqaAux(x._1,x._2) })
      case (Recursor(_,_,ea,ty) ,Recursor(_,_,ba,ty1)) =>
        eqaAux(ea,ba) && (ty == ty1)
      // The argument lists get the same size check before zip, and each pair of arguments goes to
      // the term checker.
      case (RecApp(ea,el) ,RecApp(ba,bl)) =>
        (el.size == bl.size) && eqaAux(ea,ba) &&
        (el.zip(bl) forall { x => tc.visit( (x._1,x._2) ) })
      case (RecursionVariable(e,et,ty) ,RecursionVariable(b,bt,ty1)) =>
        (e == b) && (et == bt) && (ty == ty1)
      case (IndexedRecursionVariable(_,et,e_ind,ty) ,IndexedRecursionVariable(_,bt,b_ind,ty1)) =>
        (e_ind == b_ind) && (et == bt) && (ty == ty1)
      case (Emp, Emp) => true
      case (Relational(r,e1,e2),Relational(r1,b1,b2)) =>
        (r == r1) && tc.visit( (e1,b1) ) && tc.visit( (e2,b2) )
      case (BoolAssertion(b),BoolAssertion(b1)) =>
        (b == b1)
      // Any pair of differing constructors, for example Sep against And, falls through to false.
      case _ => 
       false 
    }
  }
}
