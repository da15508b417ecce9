package funspec

import funspec.assertion.Assertion
import scala.collection.immutable.HashedBagConfiguration

// For the files that import funspec.implicits._; AssertionImplicits hands on the same one.
package object implicits {
  implicit val abagconf : HashedBagConfiguration[Assertion] = HashedBagConfiguration.compact[Assertion]
}
