package funspec

import funspec.assertion.Assertion
import scalax.visitor.{BoundNamesListVisitor, FreeNamesVisitor}

/**
 * Bound-name clashes across a sequence of assertions: a name bound more than once, or bound and
 * also free somewhere.
 */
object Names {
  def getBoundNameClashes(es: Seq[Assertion])
                         (implicit bnlv: BoundNamesListVisitor[Assertion], fnv: FreeNamesVisitor[Assertion]): List[String] = {
    val bound = es.toList.flatMap(bnlv.visit(_))
    val free = es.flatMap(fnv.visit(_)).toSet
    bound.distinct.filter(x => free.contains(x) || bound.count(_ == x) > 1)
  }

  def hasBoundNameClashes(es: Seq[Assertion])
                         (implicit bnlv: BoundNamesListVisitor[Assertion], fnv: FreeNamesVisitor[Assertion]): Boolean =
    getBoundNameClashes(es).nonEmpty
}
