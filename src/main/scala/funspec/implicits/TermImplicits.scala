package funspec.implicits

import funspec.assertion.visitor._
import funspec.implicits.TypeImplicits.{atyfnv, atyuv}

/**
 * The term visitors the assertion visitors are built on. The term free-names visitor, tfnv, is in
 * AssertionImplicits, which improve imports too.
 */
object TermImplicits {
  implicit val tsubstv : TermSubstitution = new TermSubstitution
  implicit val tbnv : TermBoundNames = new TermBoundNames
  implicit val tbnlv : TermBoundNamesList = new TermBoundNamesList
  implicit val tfreev : TermFreeVariables = new TermFreeVariables
  implicit val tsimplifier : TermSimplifier = new TermSimplifier
  implicit val tbc : TermBruijnConverter = new TermBruijnConverter
  implicit val ttycv : TermTypeChecker = new TermTypeChecker(atyuv, atyfnv)
  implicit val talphaEqChecker : TermAlphaEquivChecker = new TermAlphaEquivChecker
}
