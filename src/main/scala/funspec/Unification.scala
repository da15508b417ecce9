/*
 * Decides whether two assertions are equal up to renaming. It first tries a direct
 * alpha-equivalence check and otherwise unifies the pair, then asks Z3 whether the given
 * constraints imply the equalities the unifier needs on free names. eqAlpha compares the two
 * assertions as given, while eqAlphaCong compares every pair of their congruent variants. Both
 * fall back to eqAlphaImpl, which builds its solver query through checkValid.
 */
package funspec

import funspec.assertion._
import funspec.implicits.ConstraintImplicits._
import funspec.assertion.visitor.{AssertionAlphaEquivChecker, AssertionUnifier}
import funspec.constraint.{Constraint, ConstraintRelational}
import funspec.lts.Congruences
import scala.smt._
import scala.smt.z3._
import scala.smt.visitor._
import scalax.visitor._

object Unification {

  def eqAlpha (a : Assertion, b : Assertion, cons : Set[Constraint])
              (implicit bnlv : BoundNamesListVisitor[Assertion], nv : NamesVisitor[Assertion], fnv : FreeNamesVisitor[Assertion],
                            sv : SubstitutionVisitor[Assertion, Term], unifier : AssertionUnifier, alphaEqChecker : AssertionAlphaEquivChecker) : Boolean = {
    // Wrapping each side in a one-element set reuses the any-pair search of eqAlphaCong, so the
    // result is true when the checker or eqAlphaImpl accepts (a, b).
    val ac = Set(a)
    val bc = Set(b)
    ac.exists(x => bc.exists(y => (alphaEqChecker.visit((x, y))) || eqAlphaImpl(x, y, cons)))
  }

  def eqAlphaCong (a : Assertion, b : Assertion, cons : Set[Constraint])
                  (implicit simplv : Simplifier[Assertion], bnlv : BoundNamesListVisitor[Assertion], nv : NamesVisitor[Assertion],
                   fnv : FreeNamesVisitor[Assertion], sv : SubstitutionVisitor[Assertion, Term],
                   unifier : AssertionUnifier, alphaEqChecker : AssertionAlphaEquivChecker, tfnv : FreeNamesVisitor[Term]) : Boolean = {
    // A match between any variant of a and any variant of b is enough; an empty set on either side
    // gives false.
    val ac = Congruences.congruences(a)
    val bc = Congruences.congruences(b)
    ac.exists(x => bc.exists(y => (alphaEqChecker.visit((x, y))) || eqAlphaImpl(x, y, cons)))
  }

  def eqAlphaImpl(aa : Assertion, bb : Assertion, cons : Set[Constraint])
                 (implicit bnlv : BoundNamesListVisitor[Assertion], nv : NamesVisitor[Assertion], fnv : FreeNamesVisitor[Assertion],
                  sv : SubstitutionVisitor[Assertion, Term], unifier : AssertionUnifier) : Boolean = {
    // Both assertions go through one call, and the results are read back by position: conv(0) for
    // aa, conv(1) for bb.
    val conv = Conversion.alpha(Seq(aa, bb))
    val a = conv(0)
    val b = conv(1)
    val mapOpt = unifier.unify(a, b)
    val xfn = fnv.visit(a)
    val yfn = fnv.visit(b)
    mapOpt match {
      // If the pair does not unify, they are not equal.
      case None => false
      case Some(map) =>
        // Only bindings of names free in either side become side conditions; other bindings are
        // dropped.
        val list = map.toList.filter (e => xfn.contains(e._1.getName) || yfn.contains(e._1.getName))
        // Each kept binding becomes an equality, so binding x to y yields x = y.
        val checkCons = list.map(e => new ConstraintRelational("=", e._1.asInstanceOf[Term], e._2.asInstanceOf[Term]) : Formula)
        implicit val tfn : TermFreeNames = new TermFreeNames
        implicit val ffn : FormulaFreeNames = new FormulaFreeNames
        implicit val tsimpl : TermSimplifier = new TermSimplifier
        implicit val fsimpl : FormulaSimplifier = new FormulaSimplifier
        implicit val tsubst : TermSubstitution = new TermSubstitution
        implicit val fsubst : FormulaSubstitution = new FormulaSubstitution
        implicit val tfv : TermFreeVariables = new TermFreeVariables
        implicit val ffv : FormulaFreeVariables = new FormulaFreeVariables
        implicit val ttc : TermTypeChecker = new TermTypeChecker
        implicit val ftc : FormulaTypeChecker = new FormulaTypeChecker

        val solver : SMTSolver = new Z3SolverAPI

        // The constraints must imply every equality. A solver answer of None counts as not equal.
        checkValid(solver, cons.map(c => c : Formula), checkCons, equiv = false) match {
          case None => false
          case Some(x) => x
        }
    }
  }

  /**
    * Check if an SMT formula is valid
    * @param solver The solver used for the check
    * @param s1 		The left hand side list of formulae
    * @param s2 	  The right hand side list of formulae
    * @param equiv If true checks for equivalence, if false checks the implication.
    * @return the result of the solver's validity check
    */
  def checkValid(solver : SMTSolver, s1 : Iterable[Formula], s2 : Iterable[Formula],
                 equiv : Boolean): Option[Boolean] = {
    // fold left in a conjunction

    val fnl = s1.foldLeft(BoolFormula(true) : Formula)((r, e) => scala.smt.And(e, r))
    // The fold builds a right-nested conjunction ending in true, so [p, q] becomes And(q, And(p,
    // true)), and an empty list is just true.
    val fnr = s2.foldLeft(BoolFormula(true) : Formula)((r, e) => scala.smt.And(e, r))
    val na = if (equiv) Equiv (fnl, fnr) else Imp (fnl, fnr)
    solver.checkValidTemp(na)
  }

}
