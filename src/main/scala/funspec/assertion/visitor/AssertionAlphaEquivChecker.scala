package funspec.assertion.visitor

import funspec.assertion._
import scalax.visitor._

class AssertionAlphaEquivChecker(bc:AssertionBruijnConverter,
          afvv:FreeVariablesVisitor[Assertion,Identifier],
          tc:TermAlphaEquivChecker) extends Visitor[(Assertion,Assertion),Unit,Boolean] {

  def visit(e:(Assertion,Assertion),a: Unit) = {
    val env = scalax.util.SeqEnv[Identifier,PrimitiveType]()
    // Free variables of both sides go into one environment, so a name free on either side gets the
    // same binding when both are converted.
    val fids = Seq(e._1,e._2).flatMap(x => afvv.visit(x))
    // Every free identifier must carry a type here.
    fids foreach { x => env.assoc( x.getName(),x.getType().get) }
    // both sides are converted to de Bruijn form in a fresh scope over their free variables
    implicit val nenv = env.beginScope
    // Both assertions are converted in one call and read back by position, first then second.
    val ebruijn = bc.visit(Seq(e._1,e._2))
    val abruijn = ebruijn(0)
    val bbruijn = ebruijn(1)
    eqaAux(abruijn,bbruijn)
 }
   
 /**
  * After conversion bound names no longer matter, so this compares shape, terms through tc and
  * each node's type annotation.
  */
 protected def eqaAux(a:Assertion,b:Assertion) : Boolean = {
    (a,b) match {
      case (If(et,et1,et2,ty),If(bt,bt1,bt2,ty1)) =>
        tc.visit( (et,bt) ) && eqaAux(et1,bt1) && eqaAux(et2,bt2) && (ty == ty1)
      case (Let(et,ea,ty),Let(bt,ba,ty1)) =>
        tc.visit( (et,bt) ) && eqaAux(ea,ba) && (ty == ty1)
      case (LetDeref(ey,ea,ty),LetDeref(by,ba,ty1)) =>
        tc.visit( (ey,by) ) && eqaAux(ea,ba) && (ty == ty1)
      case (Sep(e1,e2,ty),Sep(b1,b2,ty1)) =>
        eqaAux(e1,b1) && eqaAux(e2,b2) && (ty == ty1)
      case (And(e1,e2,ty),And(b1,b2,ty1)) =>
        eqaAux(e1,b1) && eqaAux(e2,b2) && (ty == ty1)
      case (SpatAnd(e1,e2,ty),SpatAnd(b1,b2,ty1)) =>
        eqaAux(e1,b1) && eqaAux(e2,b2) && (ty == ty1)
      case (SepBag(e,ty),SepBag(b,ty1)) =>
        (e.zip(b) forall { x => eqaAux(x._1,x._2) }) && (ty == ty1)
      case (AndSet(e,ty),AndSet(b,ty1)) =>
        (e.zip(b) forall { x => eqaAux(x._1,x._2) }) && (ty == ty1)
      case (SpatAndSet(e,ty),SpatAndSet(b,ty1)) =>
        (e.zip(b) forall { x => eqaAux(x._1,x._2) }) && (ty == ty1)
      case (Recursor(ea,ty) ,Recursor(ba,ty1)) =>
        eqaAux(ea,ba) && (ty == ty1)
      // The size check comes first because zip stops at the shorter list, so extra arguments on
      // one side would otherwise go unnoticed.
      case (RecApp(el,ea,ty) ,RecApp(bl,ba,ty1)) =>
        (el.size == bl.size) && eqaAux(ea,ba) &&
        (el.zip(bl) forall { x => tc.visit( (x._1,x._2) ) }) && (ty == ty1)
      case (RecursionVariable(e,et,ty) ,RecursionVariable(b,bt,ty1)) =>
        (e == b) && (et == bt) && (ty == ty1)
      case (IndexedRecursionVariable(e_ind,et,ty) ,IndexedRecursionVariable(b_ind,bt,ty1)) =>
        (e_ind == b_ind) && (et == bt) && (ty == ty1)
      case (Emp, Emp) => true
      case (Relational(r,e1,e2,ity),Relational(r1,b1,b2,ity1)) =>
        (r == r1) && tc.visit( (e1,b1) ) && tc.visit( (e2,b2) ) && (ity == ity1)
      case (BoolAssertion(b,ity),BoolAssertion(b1,ity1)) =>
        (b == b1) && (ity == ity1)
      // Differing constructors never match.
      case _ => 
       false 
    }
  }
}
