/*
 * Singleton entry carrying no data, so every use compares equal.
 */
package funspec.lts

case object StartNode extends SimulationEntry
