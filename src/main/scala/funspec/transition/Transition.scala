package funspec.transition

/* A step of an assertion's transition system; not sealed, each transition has its own file */
trait Transition
