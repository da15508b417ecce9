/*
 * Collects the free identifiers of a program, sending expression parts to the given expression
 * visitor and recursing into sub-programs. Let, LetDeref and LetAlloc bind x only in their body,
 * so x is removed from the body's set but not from the bound expression's, and expression types
 * must already be set.
 */
package improve.program.visitor

import improve.program._
import scalax.visitor.{FreeVariablesVisitor, VisitorException}
import improve.ttype.RefType

class ProgramFreeVariables(tv: FreeVariablesVisitor[Expression, Identifier])
    extends FreeVariablesVisitor[Program, Identifier] {

  override def visit(e: Program, a: Unit = ()): Set[Identifier] = e match {
    case Skip                           => Set()
    case p1: SeqComp                    => visit(p1.left) ++ visit(p1.right)
    case e1: If                         => tv.visit(e1.cond) ++ visit(e1.`then`) ++ visit(e1.`eelse`)
    case e1: While                      => tv.visit(e1.x) ++ visit(e1.p)
    case e1: Let                        => {
      // x is removed as an Id that carries a type, taken here from e. getType must already be set,
      // or .get throws.
      val xid = Id(e1.x, Some(e1.e.getType.get))

      tv.visit(e1.e) ++ (visit(e1.p) - xid)
    }

    case e1: LetDeref                   => {
      // [!h]
      val yty = e1.y.getType.get.getRefinedType.asInstanceOf[RefType]
      val xid = Id(e1.x, Some(yty.t))
      
      tv.visit(e1.y) ++ (visit(e1.p) - xid)
    }
    case e1: LetAlloc                   => {
      // [ref τ]
      val xid = Id(e1.x, Some(RefType(e1.e.getType.get)))

      tv.visit(e1.e) ++ (visit(e1.p) - xid)
    }

    // Nothing is bound, so both sides contribute.
    case e1: Assign                     => tv.visit(e1.x) ++ tv.visit(e1.e)
    // Any other Program throws VisitorException.
    case _ =>
      throw new VisitorException(s"Program $e not supported")
  }

}
