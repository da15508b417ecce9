/*
 * Models boolean constraints as an immutable tree of case classes, each node given BoolType
 * through AbstractConstraint. isTyped checks a node's own type and then recurses into its
 * children, so a tree counts as typed only when every term and sub-constraint in it does. The
 * distinct and equality forms can be expanded into sets of binary relational constraints. The
 * companion object builds implication and equivalence from Not, Or and And.
 */
package funspec.constraint

import funspec.assertion.Identifier
import funspec.assertion.Term
import funspec.ttype.{AssertionType, BoolType}

sealed trait Constraint extends scalax.ttype.Typed[AssertionType]

/**
 * The optional type passed to the constructor is the only typing state; getType and isTyped both
 * read it.
 */
abstract class AbstractConstraint(val ttype : Option[AssertionType]) extends Constraint {

  def getType() : Option[AssertionType] = ttype

  def isTyped() : Boolean = ttype != None

  override def toString() : String = {
    // Printing is delegated to the pretty printer, so toString output follows its format.
    funspec.printer.PrettyPrinter.asString(this)
  }
}

case class BoolConstraint(val b : Boolean) extends AbstractConstraint(Some(BoolType))

case class ConstraintAnd(val l : Constraint, val r : Constraint) extends AbstractConstraint(Some(BoolType)) {
  /**
   * super.isTyped is true here because the type is always Some(BoolType), so the result depends
   * only on l and r.
   */
  override def isTyped() = super.isTyped && l.isTyped && r.isTyped
}

// Some constraints are naturally n-ary, this class represents those.
case class ConstraintAndSet(val set : Set[Constraint]) extends AbstractConstraint(Some(BoolType)) {
  override def isTyped() = super.isTyped && set.forall(f => f.isTyped)
}

case class ConstraintDistinct(val l : List[Identifier]) extends AbstractConstraint(Some(BoolType)) {
  override def isTyped() = super.isTyped && l.forall(f => f.isTyped)

  // Pairwise inequalities between all identifiers of the list
  def expand() : Set[Constraint]= {
    l match {
      case Nil => Set()
      // Pairs the head with each later element, then recurses on the tail: for a, b, c this gives
      // not(a = b), not(a = c), not(b = c). An empty or one-element list gives the empty set.
      case h :: t => t.map(y => ConstraintNot(ConstraintRelational("=", h, y))).toSet ++ ConstraintDistinct(t).expand()
    }
  }
}

case class ConstraintEqs(val s : Set[Identifier]) extends AbstractConstraint(Some(BoolType)) {
  override def isTyped() = super.isTyped && s.forall(f => f.isTyped)

  def expand() : Set[Constraint] = {
    if (s.isEmpty) {
      Set()
    } else {
      val h = s.head
      val t = s.tail
      // Pairs the head with each other member, then recurses on the tail, so {a, b, c} gives a =
      // b, a = c and b = c, ordered by the set's iteration.
      return t.map(y => ConstraintRelational("=", h, y)) ++ ConstraintEqs(t).expand()
    }
  }
}


case class ConstraintIf(val c : Constraint, val `then` : Constraint, val eelse : Constraint) extends AbstractConstraint(Some(BoolType)) {
  override def isTyped() = super.isTyped && c.isTyped && `then`.isTyped && eelse.isTyped
}

case class ConstraintLet(x : String, t : Term, in : Constraint) extends AbstractConstraint(Some(BoolType)) {
  override def isTyped() = super.isTyped && t.isTyped && in.isTyped
}

case class ConstraintNot(f : Constraint) extends AbstractConstraint(Some(BoolType)) {
  override def isTyped() = super.isTyped && f.isTyped
}

case class ConstraintOr(l : Constraint, r : Constraint) extends AbstractConstraint(Some(BoolType)) {
  override def isTyped() = super.isTyped && l.isTyped && r.isTyped
}

case class ConstraintOrSet(val set : Set[Constraint]) extends AbstractConstraint(Some(BoolType)) {
  override def isTyped() = super.isTyped && set.forall(f => f.isTyped)
}

case class ConstraintRelational(op : String, left : Term, right : Term) extends AbstractConstraint(Some(BoolType)) {
  override def isTyped() = super.isTyped && left.isTyped && right.isTyped
}

object Constraint {
  /**
   * A implies B is encoded as (not A) or B.
   */
  def ConstraintImp(left : Constraint, right : Constraint) = ConstraintOr(ConstraintNot(left), right)
  /**
   * Equivalence is the conjunction of the implications in both directions.
   */
  def ConstraintEquiv(left : Constraint, right : Constraint) = ConstraintAnd(ConstraintImp(left, right), ConstraintImp(right, left))
}
