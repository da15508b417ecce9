/*
 * Wraps one tuple of constraint set, transition bag, assertion and string set as a simulation
 * entry.
 */
package funspec.lts

import funspec.assertion.Assertion
import funspec.constraint.Constraint
import funspec.transition.Transition

import scala.collection.immutable.Bag

case class InvalidNodeState(state:(Set[Constraint], Bag[Transition], Assertion, Set[String])) extends SimulationEntry
