package funspec.transition

import funspec.assertion.{Identifier, Term}

/* The cell l, holding r, is given up */
case class PointsTo(l: Identifier, r: Term) extends Transition
