/*
 * Tests the conversion of constraints to solver formulas and the validity check through each
 * solver in the list. The cases cover implications over integers, distinct references, records
 * with projections, let and if constraints, and a constraint used as a boolean term. The file also
 * checks that an untyped identifier takes its sort from the other operand. Finally it exercises
 * the constraint simplifier and the free-name visitor.
 */
package scala.smt

import funspec.Unification.checkValid
import funspec.assertion.{BinaryTerm, BoolLit, Id, NullLit, NumLit, Projection, Record, Term}
import funspec.constraint._
import funspec.implicits.ConstraintImplicits._
import funspec.implicits.TypeImplicits.atysv
import funspec.ttype._
import org.junit.Assert._
import org.junit.Test
import scala.smt.visitor._
import scala.smt.z3.{Z3SolverAPI, Z3SolverProcess}

class SolverTest {
  /**
   * Implicit visitors that the solver constructors below take from scope.
   */
  implicit val tfnv : TermFreeNames = new TermFreeNames
  implicit val ffnv : FormulaFreeNames = new FormulaFreeNames
  implicit val tsv : TermSimplifier = new TermSimplifier
  implicit val fsv : FormulaSimplifier = new FormulaSimplifier
  implicit val tfvv : TermFreeVariables = new TermFreeVariables
  implicit val ffvv : FormulaFreeVariables = new FormulaFreeVariables
  implicit val ttc : TermTypeChecker = new TermTypeChecker
  implicit val ftcv : FormulaTypeChecker = new FormulaTypeChecker
  implicit val tsubv : TermSubstitution = new TermSubstitution
  implicit val fsubv : FormulaSubstitution = new FormulaSubstitution
  /**
   * The validity checks in most tests run through both solvers. The process solver needs a z3
   * executable at this path, resolved against the working directory.
   */
  val solvers = List(new Z3SolverAPI, new Z3SolverProcess(z3introot = "z3bin/z3_unix"))

  val x = Id("x", Some(IntType))
  def rel(op : String, l : Term, r : Term) : Constraint = ConstraintRelational(op, l, r)
  def plus(l : Term, r : Term) = BinaryTerm("+", l, r, Some(IntType))
  /**
   * Converts each constraint to a formula and asks whether the left set implies the right one:
   * Some(true) means valid, Some(false) means not valid.
   */
  def valid(s : SMTSolver, l : Set[Constraint], r : Set[Constraint]) = checkValid(s, l.map(c => c : Formula), r.map(c => c : Formula), equiv = false)

  @Test def implicationThroughEachSolver() : Unit = for (s <- solvers) {
    assertEquals(Some(true), valid(s, Set(rel(">=", x, NumLit(0))), Set(rel(">", plus(x, NumLit(1)), NumLit(0)))))
    // x = 1 satisfies x > 0 but not x > 1, so the implication fails.
    assertEquals(Some(false), valid(s, Set(rel(">", x, NumLit(0))), Set(rel(">", x, NumLit(1)))))
  }

  @Test def referencesAndRecords() : Unit = {
    val y = Id("y", Some(RefType(IntType)))
    val z = Id("z", Some(RefType(IntType)))
    val node = RecursiveType("t", RefType(RecordType(List(("val", IntType), ("next", TypeVariable("t"))))))
    val cell = RecordType(List(("val", IntType), ("next", node)))
    val c = Id("c", Some(cell))
    val w = Id("w", Some(node))
    val isCell = rel("=", c, Record(List(("val", NumLit(1)), ("next", w)), Some(cell)))
    for (s <- solvers) {
      // Distinct y and z cannot be equal, so the assumptions are contradictory and imply false.
      assertEquals(Some(true), valid(s, Set(ConstraintDistinct(List(y, z)), rel("=", y, z)), Set(BoolConstraint(false))))
      // Distinctness alone says nothing about y being null.
      assertEquals(Some(false), valid(s, Set(ConstraintDistinct(List(y, z))), Set(rel("=", y, NullLit(Some(RefType(IntType)))))))
      // c equals the record built from 1 and w, so its projections must give back w and 1.
      assertEquals(Some(true), valid(s, Set(isCell), Set(rel("=", Projection(c, "next", Some(node)), w), rel("=", Projection(c, "val", Some(IntType)), NumLit(1)))))
      // next equals w, which may be any node, so it need not be null.
      assertEquals(Some(false), valid(s, Set(isCell), Set(rel("=", Projection(c, "next", Some(node)), NullLit(Some(node))))))
    }
  }

  @Test def untypedIdentifierTakesTheOtherOperandsSort() : Unit = {
    // u gets IntSort from NumLit(3). With both operands untyped there is no sort to take, and the
    // conversion throws.
    assertEquals(Relation("=", SMTVar("u", IntSort), SMTInt(3)), rel("=", Id("u", None), NumLit(3)) : Formula)
    try { rel("=", Id("u", None), Id("v", None)) : Formula; fail() } catch { case _ : scalax.visitor.VisitorException => }
  }

  @Test def letIsSubstitutedAndIfSplit() : Unit = for (s <- solvers) {
    // a is bound to x + 1, so a > x holds for every x with no assumptions.
    val let = ConstraintLet("a", plus(x, NumLit(1)), rel(">", Id("a", Some(IntType)), x))
    assertEquals(Some(true), valid(s, Set(), Set(let)))
    // Each branch holds on its own side of x > 0.
    val cond = ConstraintIf(rel(">", x, NumLit(0)), rel(">", x, NumLit(-1)), rel("<=", x, NumLit(0)))
    assertEquals(Some(true), valid(s, Set(), Set(cond)))
  }

  @Test def constraintAsTermMeansTheSame() : Unit = {
    // For x > 0 the then branch always holds. At x = 0 the else branch applies, where x + 1 > 0 is
    // true and its negation false.
    val c = ConstraintIf(rel(">", x, NumLit(0)), ConstraintOr(rel(">", x, NumLit(1)), rel("=", x, NumLit(1))),
      ConstraintLet("a", plus(x, NumLit(1)), ConstraintNot(rel(">", Id("a", Some(IntType)), NumLit(0)))))
    val t = rel("=", Constraint2Term(c), BoolLit(true))
    // With equiv = true, c and the term `c = true` must imply each other; only the first solver is
    // used here.
    assertEquals(Some(true), checkValid(solvers.head, Set(c : Formula), Set(t : Formula), equiv = true))
    // x = 0 falsifies c, so c alone is not valid.
    assertEquals(Some(false), checkValid(solvers.head, Set(), Set(c : Formula), equiv = false))
  }

  @Test def constraintSimplifierAndFreeNames() : Unit = {
    val y = Id("y", Some(IntType))
    // True, x = x and 1 < 2 simplify away and the nested set is flattened, leaving only y < 3.
    val path = ConstraintAndSet(Set(BoolConstraint(true), rel("=", x, x), ConstraintAndSet(Set(rel("<", y, NumLit(3)))), rel("<", NumLit(1), NumLit(2))))
    assertEquals(rel("<", y, NumLit(3)), csimplifier.visit(path))
    // A list that repeats y can never be all distinct.
    assertEquals(BoolConstraint(false), csimplifier.visit(ConstraintDistinct(List(y, x, y))))
    // a is bound by the let, so only x and y are free.
    assertEquals(Set("x", "y"), cfnv.visit(ConstraintLet("a", plus(x, y), rel("=", Id("a", Some(IntType)), x))))
  }
}
