/*
 * Pairs a pattern assertion with a SimNodeState as one simulation entry.
 */
package funspec.lts

import funspec.assertion.PatternAssertion

case class PatternSimNodeState(p:PatternAssertion, node:SimNodeState) extends SimulationEntry
