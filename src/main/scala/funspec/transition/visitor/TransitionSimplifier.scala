package funspec.transition
package visitor

import scalax.visitor.{Simplifier, VisitorException}

/**
 * EmpTrans is the unit of spatial composition; nested sets are flattened, and a set of one
 * transition is that transition.
 */
class TransitionSimplifier extends Simplifier[Transition] {
  def visit(e: Transition, a: Unit = ()): Transition = e match {
    case EmpTrans | Tau | PointsTo(_, _) => e
    case SpatTrans(l, r) => (visit(l), visit(r)) match {
      case (EmpTrans, y) => y
      case (x, EmpTrans) => x
      case (x, y) => SpatTrans(x, y)
    }
    case SpatTransSet(s) =>
      val ns = s.map(x => visit(x)).flatMap {
        case SpatTransSet(i) => i
        case x => Set(x)
      } - EmpTrans
      if (ns.isEmpty) EmpTrans else if (ns.size == 1) ns.head else SpatTransSet(ns)
    case _ => throw VisitorException(s"Transition $e not supported")
  }
}
