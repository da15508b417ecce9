/*
 * Combines two transitions, l and r, into one Transition value.
 */
package funspec.transition

case class SpatTrans(l: Transition, r: Transition) extends Transition {}
