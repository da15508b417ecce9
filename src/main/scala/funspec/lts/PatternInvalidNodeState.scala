/*
 * Pairs a pattern assertion with an InvalidNodeState as one simulation entry.
 */
package funspec.lts

import funspec.assertion.PatternAssertion

case class PatternInvalidNodeState(p:PatternAssertion,
                                   node:InvalidNodeState) extends SimulationEntry
