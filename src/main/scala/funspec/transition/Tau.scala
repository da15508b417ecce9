package funspec.transition

/* Tau transition*/
case object Tau extends Transition {}
