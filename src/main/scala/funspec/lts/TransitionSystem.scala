package funspec.lts

import funspec.assertion._
import funspec.constraint._
import funspec.transition.{EmpTrans, PointsTo, Transition}
import funspec.ttype.{AssertionType, RefType}
import scalax.visitor.{NamesVisitor, SubstitutionVisitor}

object TransitionSystem {

  /** Every index vector v with 0 <= v(i) <= limit(i), each once; one empty vector for no limits. */
  class SpecialCounter(limit: Seq[Int]) extends Iterator[Seq[Int]] {
    private var cur: Option[Vector[Int]] = if (limit.forall(_ >= 0)) Some(Vector.fill(limit.size)(0)) else None

    def hasNext: Boolean = cur.isDefined

    def next(): Seq[Int] = {
      val v = cur.getOrElse(throw new NoSuchElementException("no more index vectors"))
      val i = v.indices.indexWhere(j => v(j) < limit(j))
      cur = if (i < 0) None else Some(v.updated(i, v(i) + 1).zipWithIndex.map(p => if (p._2 < i) 0 else p._1))
      v
    }
  }

  /** An assertion or a constraint that this check can't decide (e.g. a predicate unfolded without end). */
  class Unsupported(msg: String) extends Exception(msg)

  /**
   * One transition of an assertion: under the path `guards` (and `defs`, equations naming let-bound
   * terms by fresh names, which may always be assumed) it gives up the cell `trans` leaving `res`,
   * or ends on the empty heap (`EmpTrans`; `res` is then `Emp`, or the pattern standing for the rest).
   * `hoisted` names the binders of the cells kept in `res` that the path stepped past (their names
   * may be in the guards, so they keep them).
   */
  case class Step(guards: Set[Constraint], defs: Set[Constraint], trans: Transition, res: Assertion, names: Set[String],
                  hoisted: Set[String] = Set()) {
    def isCell: Boolean = trans.isInstanceOf[PointsTo]
    def under(g: Set[Constraint], d: Set[Constraint]): Step = copy(guards = guards ++ g, defs = defs ++ d)
  }

  val MaxUnfold = 6

  def hasPattern(a: Assertion): Boolean = a match {
    case _: PatternAssertion => true
    case If(_, l, r) => hasPattern(l) || hasPattern(r)
    case Let(_, _, b) => hasPattern(b)
    case LetDeref(_, _, b) => hasPattern(b)
    case Sep(l, r) => hasPattern(l) || hasPattern(r)
    case And(l, r) => hasPattern(l) || hasPattern(r)
    case SpatAnd(l, r) => hasPattern(l) || hasPattern(r)
    case SepBag(b) => b.exists(hasPattern)
    case AndSet(s) => s.exists(hasPattern)
    case SpatAndSet(s) => s.exists(hasPattern)
    case Not(b) => hasPattern(b)
    case _ => false
  }

  def isPure(a: Assertion): Boolean = !hasPattern(a) && (try !a.isSpatial catch { case _: Exception => false })

  /** A boolean term as a constraint. */
  def termCons(t: Term): Constraint = t match {
    case BoolLit(b) => BoolConstraint(b)
    case BinaryTerm("and", l, r, _) => ConstraintAnd(termCons(l), termCons(r))
    case BinaryTerm("or", l, r, _) => ConstraintOr(termCons(l), termCons(r))
    case BinaryTerm(op @ ("=" | "!=" | "<" | ">" | "<=" | ">="), l, r, _) => ConstraintRelational(op, l, r)
    case UnaryTerm("not", u, _) => ConstraintNot(termCons(u))
    case _ => ConstraintRelational("=", t, BoolLit(true))
  }

  /** A pure assertion as a constraint. */
  def pureCons(a: Assertion, depth: Int = 0)(implicit sv: SubstitutionVisitor[Assertion, Term]): Constraint = a match {
    case BoolAssertion(b) => BoolConstraint(b)
    case Emp => BoolConstraint(true)
    case Relational("=", t, BoolLit(b)) if t.getType.exists(_ == funspec.ttype.BoolType) =>
      if (b) termCons(t) else ConstraintNot(termCons(t))
    case Relational(op, l, r) => ConstraintRelational(op, l, r)
    case Not(b) => ConstraintNot(pureCons(b, depth))
    case And(l, r) => ConstraintAnd(pureCons(l, depth), pureCons(r, depth))
    case Sep(l, r) => ConstraintAnd(pureCons(l, depth), pureCons(r, depth))
    case SpatAnd(l, r) => ConstraintAnd(pureCons(l, depth), pureCons(r, depth))
    case AndSet(s) => ConstraintAndSet(s.map(pureCons(_, depth)))
    case SpatAndSet(s) => ConstraintAndSet(s.map(pureCons(_, depth)))
    case SepBag(b) => ConstraintAndSet(b.toSet[Assertion].map(pureCons(_, depth)))
    case If(t, l, r) => ConstraintIf(termCons(t), pureCons(l, depth), pureCons(r, depth))
    case Let(x, t, b) => ConstraintLet(x, t, pureCons(b, depth))
    case RecApp(rec: Recursor, args) if depth < MaxUnfold => pureCons(rec(args: _*), depth + 1)
    case TypeDefAss(_, b, _) => pureCons(b, depth)
    case _ => throw new Unsupported(s"$a is not supported as a constraint")
  }

  /** The type of what the reference y points to, if known. */
  def contentType(y: Term): Option[AssertionType] =
    y.getType.map(_.getRefinedType) match {
      case Some(RefType(t)) => Some(t)
      case _ => None
    }

  /** x itself if it isn't taken, otherwise x with the first free numeric suffix. */
  def fresh(x: String, avoid: Set[String]): String = {
    val base = x.replaceAll("_\\d+$", "")
    if (!avoid(x)) x else Iterator.from(1).map(i => s"${base}_$i").find(!avoid(_)).get
  }

  /** Opens the binder x of b: renamed when its name is taken (unless it is to be kept), then marked as taken. */
  private def bind(x: String, ty: Option[AssertionType], b: Assertion, ns: Set[String], keep: Set[String])
                  (implicit sv: SubstitutionVisitor[Assertion, Term], nv: NamesVisitor[Assertion]): (Id, Assertion, Set[String]) =
    if (!ns(x) || keep(x)) (Id(x, ty), b, ns + x)
    else {
      val x1 = Id(fresh(x, ns ++ nv.visit(b)), ty)
      (x1, sv.visit(b, (x, x1)), ns + x1.name)
    }

  private def sepRes(l: Assertion, r: Assertion): Assertion = if (l == Emp) r else if (r == Emp) l else Sep(l, r)

  /**
   * The transitions of an assertion. With `all` false they are the cells it can give up first, one
   * way of taking its heap apart, and its ends; with `all` true every cell it holds is offered (what
   * the other side of an implication must be able to match) and the ends. Predicates are unfolded
   * at most MaxUnfold times in a row; past that, beneath a cell, their cells are not offered, and
   * where every cell must be offered (`exact`) that is unsupported. Binders named in `keep` keep their names.
   */
  def transitions(a: Assertion, ns: Set[String], all: Boolean, depth: Int = 0, under: Boolean = false, exact: Boolean = false,
                  keep: Set[String] = Set())
                 (implicit sv: SubstitutionVisitor[Assertion, Term], nv: NamesVisitor[Assertion]): List[Step] = {
    def tr(x: Assertion, n: Set[String] = ns, al: Boolean = all, un: Boolean = under, ex: Boolean = exact): List[Step] =
      transitions(x, n, al, depth, un, ex, keep)
    a match {
      case p: PatternAssertion => List(Step(Set(), Set(), EmpTrans, p, ns))
      case Emp | BoolAssertion(true) => List(Step(Set(), Set(), EmpTrans, Emp, ns))
      case BoolAssertion(false) => Nil
      case _ if isPure(a) => List(Step(Set(pureCons(a)), Set(), EmpTrans, Emp, ns))
      case LetDeref(x, y, b) =>
        val (x1, b1, ns1) = bind(x, contentType(y), b, ns, keep)
        val cell = Step(Set(), Set(), PointsTo(y, x1), b1, ns1)
        if (!all) List(cell)
        else cell :: tr(b1, ns1, un = true).filter(_.isCell).map(s => s.copy(res = LetDeref(x1.name, y, s.res), hoisted = s.hoisted + x1.name))
      case Let(x, t, b) =>
        val (x1, b1, ns1) = bind(x, t.getType, b, ns, keep)
        tr(b1, ns1).map(_.under(Set(), Set(ConstraintRelational("=", x1, t))))
      case If(t, l, r) =>
        val g = termCons(t)
        tr(l).map(_.under(Set(g), Set())) ++ tr(r).map(_.under(Set(ConstraintNot(g)), Set()))
      case Sep(l, r) =>
        val sl = tr(l)
        val cellsL = sl.filter(_.isCell).map(s => s.copy(res = Sep(s.res, r)))
        val cellsR = if (all) tr(r).filter(_.isCell).map(s => s.copy(res = Sep(l, s.res))) else Nil
        val rest = for (e <- sl if !e.isCell; s <- tr(r, e.names) if !all || !s.isCell)
          yield s.under(e.guards, e.defs).copy(res = sepRes(e.res, s.res))
        cellsL ++ cellsR ++ rest
      case And(l, r) if isPure(r) || isPure(l) =>
        val (sp, p) = if (isPure(r)) (l, r) else (r, l)
        val c = pureCons(p)
        tr(sp).map(s => if (all && s.isCell) s.copy(res = And(s.res, p)) else s.under(Set(c), Set()))
      case SpatAnd(l, r) if isPure(r) || isPure(l) => tr(And(l, r))
      case And(l, r) => tr(SpatAnd(l, r))
      case SpatAnd(l, r) =>
        val sl = tr(l)
        val cells = for (s1 <- sl if s1.isCell; s2 <- tr(r, s1.names, true, ex = exact || !all) if s2.isCell) yield {
          val (PointsTo(y1, x1), PointsTo(y2, x2: Identifier)) = (s1.trans, s2.trans)
          Step(s1.guards ++ s2.guards + ConstraintRelational("=", y1, y2), s1.defs ++ s2.defs, s1.trans,
            SpatAnd(s1.res, sv.visit(s2.res, (x2.getName, x1))), s2.names, s1.hoisted ++ s2.hoisted)
        }
        val ends = for (e1 <- sl if !e1.isCell; e2 <- tr(r, e1.names, true, ex = exact || !all) if !e2.isCell)
          yield e2.under(e1.guards, e1.defs).copy(res = sepRes(e1.res, e2.res))
        cells ++ ends
      case SepBag(b) if b.nonEmpty => tr(b.toList.reduce(Sep))
      case AndSet(s) if s.nonEmpty => tr(s.toList.reduce(And))
      case SpatAndSet(s) if s.nonEmpty => tr(s.toList.reduce(SpatAnd))
      case SepBag(_) | AndSet(_) | SpatAndSet(_) => tr(Emp)
      case RecApp(rec: Recursor, args) if depth < MaxUnfold => transitions(rec(args: _*), ns, all, depth + 1, under, exact, keep)
      case RecApp(_, _) if under && !exact => Nil
      case TypeDefAss(_, b, _) => tr(b)
      case _ => throw new Unsupported(s"no transitions for $a")
    }
  }

  /**
   * The assertions congruent to the state's one whose outermost node is `let _ = !w in _`, with w
   * the same reference as the transition's (then written as it), or None when there is none.
   */
  def copyTransitionAss(state: (Set[Constraint], List[Transition], Set[String], Assertion))
                       (cons: Set[Constraint], names: Set[String])
                       (trans: PointsTo, sim: Simulation): Option[Set[Assertion]] = {
    val y = trans.l
    // a predicate application is its unfolding, so its cells can be brought to the front too
    def unfold(a: Assertion): Assertion = a match {
      case RecApp(rec: Recursor, args) => rec(args: _*)
      case If(t, l, r) => If(t, unfold(l), unfold(r))
      case Let(x, t, b) => Let(x, t, unfold(b))
      case LetDeref(x, w, b) => LetDeref(x, w, unfold(b))
      case Sep(l, r) => Sep(unfold(l), unfold(r))
      case And(l, r) => And(unfold(l), unfold(r))
      case SpatAnd(l, r) => SpatAnd(unfold(l), unfold(r))
      case _ => a
    }
    val found = Set(state._4, unfold(state._4)).flatMap(sim.congruent).collect {
      case LetDeref(x, w, b) if sim.sameRef(w, y, state._1 ++ cons) => LetDeref(x, y, b): Assertion
    }.map { a => // binders kept apart from the transition's contents, which the caller names
      import funspec.implicits.AssertionImplicits._
      funspec.Conversion.alpha(Seq(a, Relational("=", trans.r, trans.r))).head
    }
    if (found.isEmpty) None else Some(found)
  }
}
