/*
 * Collects the names a program uses without binding them, recursing through the tree and asking
 * `tv` for expression parts. Each let form hides its variable only inside its body. Unsupported
 * nodes throw `VisitorException`.
 */
package improve.program.visitor

import improve.program._
import scalax.visitor.{FreeNamesVisitor, VisitorException}

class ProgramFreeNames(tv: FreeNamesVisitor[Expression])
    extends FreeNamesVisitor[Program] {

  override def visit(e: Program, a: Unit = ()): Set[String] = e match {
    case Skip                           => Set()
    case p1: SeqComp                    => visit(p1.left) ++ visit(p1.right)
    case e1: If                         => tv.visit(e1.cond) ++ visit(e1.`then`) ++ visit(e1.`eelse`)
    case e1: While                      => tv.visit(e1.x) ++ visit(e1.p)
    // Only the body loses `x`; names from `e` are kept. So `Let x = x + 1 in p` still reports `x`
    // as free.
    case e1: Let                        => tv.visit(e1.e) ++ (visit(e1.p) - e1.x)
    case e1: LetDeref                   => tv.visit(e1.y) ++ (visit(e1.p) - e1.x)
    case e1: LetAlloc                   => tv.visit(e1.e) ++ (visit(e1.p) - e1.x)
    // The assignment target and the assigned value both count as uses, so their free names are
    // merged.
    case e1: Assign                     => tv.visit(e1.x) ++ tv.visit(e1.e)
    case _ =>
      throw new VisitorException(s"Program $e not supported")
  }

}
