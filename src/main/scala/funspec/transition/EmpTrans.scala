package funspec.transition

/* Empty transition */
case object EmpTrans extends Transition {}
