/*
 * Builds one shared instance of each assertion visitor, wired to the term visitors from
 * TermImplicits and the type visitors from TypeImplicits, so every importer gets the same ones.
 */
package funspec.implicits

import funspec.assertion.Assertion
import funspec.assertion.visitor._
import funspec.implicits.TermImplicits._
import funspec.implicits.TypeImplicits.{atyfnv, atyuv}
import scala.collection.immutable.HashedBagConfiguration
import scalax.visitor.NamesVisitor

// Vals initialise in declaration order, so each comes after the ones it is built from.
object AssertionImplicits {
  /**
   * Reuses the package object's bag configuration, so both imports supply one instance.
   */
  implicit val abagconf : HashedBagConfiguration[Assertion] = funspec.implicits.abagconf
  /**
   * The term free-names visitor is kept here, and TransitionImplicits imports it from this object.
   */
  implicit val tfnv : TermFreeNames = new TermFreeNames
  implicit val afnv : AssertionFreeNames = new AssertionFreeNames(tfnv)
  implicit val abnv : AssertionBoundNames = new AssertionBoundNames(tbnv)
  implicit val abnlv : AssertionBoundNamesList = new AssertionBoundNamesList(tbnlv)
  implicit val anv : NamesVisitor[Assertion] = new NamesVisitor(afnv, abnv)
  implicit val afvv : AssertionFreeVariables = new AssertionFreeVariables(tfreev)
  implicit val asv : AssertionSubstitution = new AssertionSubstitution(tsubstv, afnv, tfnv)
  implicit val atycv : AssertionTypeChecker = new AssertionTypeChecker(ttycv, atyuv, atyfnv, asv, afnv)
  implicit val abc : AssertionBruijnConverter = new AssertionBruijnConverter(tbc, asv, afnv)
  implicit val asimplifier : AssertionSimplifier = new AssertionSimplifier(tsimplifier, afnv)
  /**
   * Unlike the others, the unifier is given a freshly built substitution visitor.
   */
  implicit val unifier : AssertionUnifier = new AssertionUnifier(new SubstMapAssertionVisitor)
  implicit val alphaEqChecker : AssertionAlphaEquivChecker = new AssertionAlphaEquivChecker(abc, afvv, talphaEqChecker)
}
