/*
 * Common marker supertype letting start, node and pattern entries share one type.
 */
package funspec.lts

trait SimulationEntry
