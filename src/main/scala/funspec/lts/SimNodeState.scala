/*
 * Wraps a six-part tuple of two constraint sets, a transition bag, two assertions and strings.
 */
package funspec.lts

import funspec.constraint.Constraint
import funspec.transition.Transition
import funspec.assertion.Assertion

import scala.collection.immutable.Bag

case class SimNodeState(state:(Set[Constraint], Bag[Transition], Assertion, Set[Constraint], Assertion, Set[String])) extends SimulationEntry
