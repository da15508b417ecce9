/*
 * Shared transition visitors and the bag configuration for transition multisets. The free-names
 * visitor reuses the term visitor from AssertionImplicits.
 */
package funspec.implicits

import funspec.implicits.AssertionImplicits.tfnv
import funspec.transition.Transition
import funspec.transition.visitor.{TransitionFreeNames, TransitionSimplifier}
import scala.collection.immutable.HashedBagConfiguration

object TransitionImplicits {
  implicit val transbagconf : HashedBagConfiguration[Transition] = HashedBagConfiguration.compact[Transition]
  implicit val transfnv : TransitionFreeNames = new TransitionFreeNames(tfnv)
  implicit val transsimplifier : TransitionSimplifier = new TransitionSimplifier
}
