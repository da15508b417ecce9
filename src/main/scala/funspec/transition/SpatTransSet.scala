/*
 * Wraps a set of transitions as one Transition; equal members collapse.
 */
package funspec.transition

case class SpatTransSet(set: Set[Transition]) extends Transition {}
