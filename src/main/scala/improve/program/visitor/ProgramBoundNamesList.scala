/*
 * Lists the names a program binds, in tree order, keeping duplicates. It follows the same walk as
 * the set version, handing expression parts to `tv`. Unknown program nodes throw
 * `VisitorException`.
 */
package improve.program.visitor

import improve.program._
import scalax.visitor.{BoundNamesListVisitor, VisitorException}

class ProgramBoundNamesList(tv: BoundNamesListVisitor[Expression])
    extends BoundNamesListVisitor[Program] {

  override def visit(e: Program, a: Unit = ()): List[String] = e match {
    case Skip                           => List()
    case p1: SeqComp                    => visit(p1.left) ++ visit(p1.right)
    case e1: If                         => tv.visit(e1.cond) ++ visit(e1.`then`) ++ visit(e1.`eelse`)
    case e1: While                      => tv.visit(e1.x) ++ visit(e1.p)
    // `::` binds looser than `++`, so this is `x :: (names of e ++ names of p)`: the binder comes
    // first. If `p` rebinds `x`, `x` appears twice.
    case e1: Let                        => e1.x :: tv.visit(e1.e) ++ visit(e1.p)
    case e1: LetDeref                   => e1.x :: tv.visit(e1.y) ++ visit(e1.p)
    case e1: LetAlloc                   => e1.x :: tv.visit(e1.e) ++ visit(e1.p)
    case e1: Assign                     => tv.visit(e1.x) ++ tv.visit(e1.e)
    case _ =>
      throw new VisitorException(s"Program $e not supported")
  }

}
