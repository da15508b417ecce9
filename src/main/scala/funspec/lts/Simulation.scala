package funspec.lts

import funspec.{Conversion, Unification}
import funspec.assertion._
import funspec.assertion.visitor.{AssertionAlphaEquivChecker, AssertionUnifier, TermSubstitution}
import funspec.constraint._
import funspec.implicits.abagconf
import funspec.implicits.ConstraintImplicits.ConstraintSet2ConstraintAnd
import funspec.implicits.TransitionImplicits.transbagconf
import funspec.lts.TransitionSystem._
import funspec.transition.{EmpTrans, PointsTo, Transition}
import scala.collection.immutable.Bag
import scala.collection.mutable
import scala.smt.{Formula, SMTSolver}
import scalax.collection.Graph
import scalax.collection.GraphEdge.DiEdge
import scalax.util.{Debuggable, Pattern}
import scalax.visitor._

/**
 * Decides `l ==> r` by exploring pairs of states: every cell the left gives up, under its path
 * constraints, must be given up by the right at an address equal under them (contents unified);
 * where the left ends on the empty heap the right must end too, its conditions implied by the
 * left's facts. A pair that repeats an ancestor pair up to renaming counts as simulated.
 */
class Simulation(solver: SMTSolver)(implicit simplv: Simplifier[Assertion], fnv: FreeNamesVisitor[Assertion],
  bnlv: BoundNamesListVisitor[Assertion], nv: NamesVisitor[Assertion], sv: SubstitutionVisitor[Assertion, Term],
  unifier: AssertionUnifier, alphaEqChecker: AssertionAlphaEquivChecker, tfnv: FreeNamesVisitor[Term],
  transfnv: FreeNamesVisitor[Transition], transsimplifier: Simplifier[Transition],
  csimplifier: Simplifier[Constraint], cfnv: FreeNamesVisitor[Constraint]) extends Debuggable {

  /** How many cells one path may give up before the check gives up (answering false). */
  val MaxDepth = 40

  private val validCache = mutable.HashMap[(Set[Constraint], Constraint), Boolean]()
  private val tsub = new TermSubstitution

  private def trace(m: => String): Unit = println(new Object { override def toString: String = m })

  private def formulas(cs: Iterable[Constraint]): Iterable[Formula] = {
    import funspec.implicits.ConstraintImplicits.Constraint2Formula
    cs.map(c => c: Formula)
  }

  /** Whether hyp implies goal, asked of the SMT solver; an unknown answer counts as no. */
  def valid(hyp: Set[Constraint], goal: Constraint): Boolean = goal match {
    case _ if hyp(goal) || hyp(BoolConstraint(false)) => true
    case BoolConstraint(true) => true
    case ConstraintAndSet(s) if s.isEmpty => true
    case ConstraintAndSet(s) => s.forall(valid(hyp, _))
    case ConstraintAnd(a, b) => valid(hyp, a) && valid(hyp, b)
    case ConstraintRelational("=", l: Identifier, r: Identifier) if same(hyp, l.getName, r.getName) => true
    case _ =>
      if (validCache.size > 100000) validCache.clear()
      validCache.getOrElseUpdate((hyp, goal),
        Unification.checkValid(solver, formulas(hyp), formulas(Seq(goal)), equiv = false).getOrElse(false))
  }

  /** Whether the equations between names in hyp make x and y equal (without asking the solver). */
  private def same(hyp: Set[Constraint], x: String, y: String): Boolean = x == y || {
    val eqs = hyp.toList.collect { case ConstraintRelational("=", a: Identifier, b: Identifier) => (a.getName, b.getName) }
    def reach(seen: Set[String]): Set[String] = {
      val next = seen ++ eqs.collect { case (a, b) if seen(a) => b case (a, b) if seen(b) => a }
      if (next.size == seen.size) seen else reach(next)
    }
    reach(Set(x))(y)
  }

  def sat(hyp: Set[Constraint]): Boolean = !valid(hyp, BoolConstraint(false))

  /** Whether the references w and y are the same under cons. */
  def sameRef(w: Identifier, y: Identifier, cons: Set[Constraint]): Boolean =
    w.getName == y.getName || valid(cons, ConstraintRelational("=", w, y))

  /** The forms Congruences reaches from a (a itself when it holds a pattern, which can't be simplified). */
  def congruent(a: Assertion): Set[Assertion] = if (hasPattern(a)) Set(a) else Congruences.congruences(a)

  private def simp(a: Assertion): Assertion = if (hasPattern(a)) a else simplv.visit(a)


  private def disj(s: Set[Constraint]): Constraint = if (s.size == 1) s.head else ConstraintOrSet(s)

  /** The names bound outside of recursors (which are closed) in a. */
  private def openBinders(a: Assertion): Set[String] = a match {
    case Let(x, _, b) => openBinders(b) + x
    case LetDeref(x, _, b) => openBinders(b) + x
    case If(_, l, r) => openBinders(l) ++ openBinders(r)
    case Sep(l, r) => openBinders(l) ++ openBinders(r)
    case And(l, r) => openBinders(l) ++ openBinders(r)
    case SpatAnd(l, r) => openBinders(l) ++ openBinders(r)
    case Not(b) => openBinders(b)
    case _: Recursor | _: RecApp => Set()
    case _ => bnlv.visit(a).toSet
  }

  private def patternOf(a: Assertion): Option[PatternAssertion] = a match {
    case p: PatternAssertion => Some(p)
    case If(_, l, r) => patternOf(l).orElse(patternOf(r))
    case Let(_, _, b) => patternOf(b)
    case LetDeref(_, _, b) => patternOf(b)
    case Sep(l, r) => patternOf(l).orElse(patternOf(r))
    case And(l, r) => patternOf(l).orElse(patternOf(r))
    case SpatAnd(l, r) => patternOf(l).orElse(patternOf(r))
    case _ => None
  }

  /** Replaces a pattern (by name) with an assertion. */
  val apsv: Visitor[Assertion, Assertion, (Pattern, Assertion)] = new Visitor[Assertion, Assertion, (Pattern, Assertion)] {
    def visit(e: Assertion, a: (Pattern, Assertion)): Assertion = e match {
      case p: PatternAssertion if p.getName == a._1.getName => a._2
      case If(t, l, r) => If(t, visit(l, a), visit(r, a))
      case Let(x, t, b) => Let(x, t, visit(b, a))
      case LetDeref(x, y, b) => LetDeref(x, y, visit(b, a))
      case Sep(l, r) => Sep(visit(l, a), visit(r, a))
      case And(l, r) => And(visit(l, a), visit(r, a))
      case SpatAnd(l, r) => SpatAnd(visit(l, a), visit(r, a))
      case SepBag(b) => SepBag(b.map(visit(_, a)))
      case AndSet(s) => AndSet(s.map(visit(_, a)))
      case SpatAndSet(s) => SpatAndSet(s.map(visit(_, a)))
      case Not(b) => Not(visit(b, a))
      case RecApp(b, l) => RecApp(visit(b, a), l)
      case _ => e
    }
  }

  def impliesImp(l: Assertion, r: Assertion): Boolean = run(l, r, record = false)._1

  def impliesImpPattern(l: Assertion, r: Assertion): (Boolean, Graph[SimulationEntry, DiEdge]) = run(l, r, record = true)

  private case class Pair(c: Set[Constraint], l: Assertion, r: Assertion)

  // probe: a run that only asks whether the left has any heap (a pattern then counts as none).
  private class Run(val record: Boolean, val probe: Boolean = false) {
    val nodes: mutable.LinkedHashSet[SimulationEntry] = mutable.LinkedHashSet(StartNode)
    val edges: mutable.ListBuffer[DiEdge[SimulationEntry]] = mutable.ListBuffer()
    def edge(a: SimulationEntry, b: SimulationEntry): Unit = if (record) { nodes += b; edges += DiEdge(a, b) }
    // With a graph to fill every branch is explored, otherwise the first failing one ends the check.
    def all[T](xs: Seq[T])(f: T => Boolean): Boolean = if (record) xs.map(f).forall(identity) else xs.forall(f)
  }

  private def run(l0: Assertion, r0: Assertion, record: Boolean): (Boolean, Graph[SimulationEntry, DiEdge]) = {
    val (l, r) = (simp(l0), simp(r0))
    val ns = fnv.visit(l) ++ fnv.visit(r)
    val g = new Run(record)
    val root = SimNodeState((Set[Constraint](), Bag.empty[Transition], l, Set[Constraint](), r, ns))
    g.edge(StartNode, root)
    val ok = try explore(g, root, Set(), Bag.empty[Transition], l, Set(), r, ns, Nil, Set(), Nil) catch {
      case e: Unsupported => trace(e.getMessage); false
    }
    trace(s"$l ==> $r: $ok")
    (ok, Graph.from[SimulationEntry, DiEdge](g.nodes, g.edges))
  }

  /**
   * Whether under c every heap on which l holds makes r hold (the pair's node in the graph is node).
   * addrs are the cells given up so far; pinned the binders of the right's cells that a path stepped
   * past (their contents may be in c, so they are tied to the left's contents when given up).
   */
  private def explore(g: Run, node: SimulationEntry, c: Set[Constraint], trans: Bag[Transition], l: Assertion, d: Set[Constraint],
                      r: Assertion, ns: Set[String], addrs: List[Identifier], pinned: Set[String], anc: List[Pair]): Boolean = {
    trace(s"pair ${c.mkString("{", ", ", "}")} $l ==> $r")
    val here = Pair(c, l, r)
    if (anc.exists(repeats(_, here))) { trace("repeats an ancestor pair"); return true }
    if (anc.size >= MaxDepth) throw new Unsupported(s"more than $MaxDepth cells on one path")

    def invalid(c1: Set[Constraint], n: Set[String]): Boolean = {
      val inv = InvalidNodeState((c1, trans, l, n))
      g.edge(node, patternOf(l).map(PatternInvalidNodeState(_, inv)).getOrElse(inv))
      trace("the right can't follow")
      false
    }

    g.all(transitions(l, ns, all = false)) { s =>
      val c1 = c ++ s.guards ++ s.defs
      if (!sat(c1)) true
      else s.trans match {
        case EmpTrans => patternOf(s.res) match {
          case Some(p) =>
            g.edge(node, PatternSimNodeState(p, SimNodeState((c1, trans, s.res, d, r, s.names))))
            !g.probe
          case None =>
            val ends = transitions(r, s.names, all = true, keep = pinned).filterNot(_.isCell)
            val cond = disj(ends.map(e => ConstraintSet2ConstraintAnd(e.guards)).toSet)
            val hyp = c1 ++ ends.flatMap(_.defs)
            if (valid(hyp, cond)) { g.edge(node, SimNodeState((hyp, trans + EmpTrans, Emp, d + cond, Emp, s.names))); true }
            else invalid(c1, s.names)
        }
        case pt @ PointsTo(y, x) =>
          val addrs1 = y :: addrs
          val (l1, lfacts) = takePure(simp(s.res), _ => true, Set())
          val c2 = (if (addrs1.size < 2) c1 else c1.filterNot(_.isInstanceOf[ConstraintDistinct]) + ConstraintDistinct(addrs1.reverse)) ++ lfacts
          val trans1 = trans + pt
          def child(k: Step, c0: Set[Constraint], gk: Set[Constraint]): Boolean = {
            val v = k.trans.asInstanceOf[PointsTo].r.asInstanceOf[Identifier].getName
            val x1 = x.asInstanceOf[Identifier]
            val c3 = if (pinned(v)) c0 + ConstraintRelational("=", Id(v, x1.getType), x1) else c0
            // The right's content is named as the left's, its binders first kept apart from that name.
            val kr = if (openBinders(k.res).contains(x1.getName)) Conversion.alpha(Seq(k.res, Relational("=", x1, x1))).head else k.res
            val (r1, facts) = takePure(simp(sv.visit(kr, (v, x1))), valid(c3, _), Set())
            val d1 = d ++ gk ++ facts
            val st = SimNodeState((c3, trans1, l1, d1, r1, k.names))
            g.edge(node, st)
            explore(g, st, c3, trans1, l1, d1, r1, k.names, addrs1, pinned - v ++ k.hoisted, here :: anc)
          }
          if (!sat(c2)) true
          else {
            val cands = transitions(r, s.names, all = true, keep = pinned).filter(_.isCell).map { k =>
              (k, k.guards + ConstraintRelational("=", k.trans.asInstanceOf[PointsTo].l, y))
            }.sortBy(p => if (p._1.guards.isEmpty && p._1.trans.asInstanceOf[PointsTo].l.getName == y.getName) 0 else 1)
            cands.find(p => valid(c2 ++ p._1.defs, ConstraintSet2ConstraintAnd(p._2))) match {
              case Some((k, gk)) => child(k, c2 ++ k.defs, gk)
              case None =>
                // No single cell of the right is sure to match: split on those that may. Where none
                // may, the left must have no heap from here on (two cells at one address, say).
                val live = cands.filter(p => sat(c2 ++ p._1.defs ++ p._2))
                val c3 = c2 ++ live.flatMap(_._1.defs)
                val cover = disj(live.map(p => ConstraintSet2ConstraintAnd(p._2)).toSet)
                if (valid(c3, cover) || explore(new Run(false, true), node, c3 + ConstraintNot(cover), trans1, l1, Set(),
                  BoolAssertion(false), s.names, addrs1, Set(), if (r == BoolAssertion(false)) here :: anc else Nil))
                  g.all(live)(p => child(p._1, c2 ++ p._1.defs ++ p._2, p._2))
                else invalid(c2, s.names)
            }
          }
      }
    }
  }

  /**
   * Takes out of a the pure conjuncts beside its cells (also beneath the cells' binders, where they
   * don't read them) that `take` accepts: a without them, and them. The left's are facts from then
   * on; the right's, once implied, need no more proof (so that recursion can repeat a pair).
   */
  private def takePure(a: Assertion, take: Constraint => Boolean, bound: Set[String]): (Assertion, Set[Constraint]) = {
    def both(f: (Assertion, Assertion) => Assertion, l: Assertion, r: Assertion) = {
      val ((l1, f1), (r1, f2)) = (takePure(l, take, bound), takePure(r, take, bound))
      (simp(f(l1, r1)), f1 ++ f2)
    }
    // an If with one branch false is its guard (or the guard's negation) and the other branch
    def guarded(g: Constraint, b: Assertion) =
      if ((cfnv.visit(g) & bound).isEmpty && take(g)) { val (b1, f) = takePure(b, take, bound); (b1, f + g) } else (a, Set[Constraint]())
    a match {
      case And(l, r) => both(And, l, r)
      case SpatAnd(l, r) => both(SpatAnd, l, r)
      case Sep(l, r) => both(Sep, l, r)
      case LetDeref(x, y, b) => val (b1, f) = takePure(b, take, bound + x); (simp(LetDeref(x, y, b1)), f)
      case If(t, BoolAssertion(false), b) => guarded(ConstraintNot(termCons(t)), b)
      case If(t, b, BoolAssertion(false)) => guarded(termCons(t), b)
      case _ if a != BoolAssertion(true) && isPure(a) => val c = pureCons(a)
        if ((cfnv.visit(c) & bound).isEmpty && take(c)) (BoolAssertion(true), Set(c)) else (a, Set())
      case _ => (a, Set())
    }
  }

  /**
   * Whether the pair p is an instance of the ancestor pair a: a's free names replaced by p's terms
   * (the replacement found by unification) give p's assertions up to renaming of bound names (and
   * the right's up to congruence), and p's constraints imply a's. Every step between them gives up
   * a cell, so the induction on the left heap's size is well founded.
   */
  private def repeats(a: Pair, p: Pair): Boolean = !hasPattern(a.l) && !hasPattern(p.l) && (try {
    val keys = fnv.visit(a.l) ++ fnv.visit(a.r)
    unifier.unify(Sep(a.l, a.r), Sep(p.l, p.r)) match {
      case None => false
      case Some(m) =>
        def resolve(t: Any, n: Int = 0): Any = t match {
          case v: scalax.util.Variable if m.contains(v) && n < 20 => resolve(m(v), n + 1)
          case _ => t
        }
        val theta = m.keys.collect { case k: Identifier if keys(k.getName) => (k, resolve(k)) }.collect {
          case (k, t: Term) if t != k => (k, t)
        }.toList
        val avoid = keys ++ fnv.visit(p.l) ++ fnv.visit(p.r) ++ p.c.flatMap(cfnv.visit(_)) ++ a.c.flatMap(cfnv.visit(_))
        val tmp = theta.map(e => (e._1.getName, Id(fresh(e._1.getName + "_t", avoid), e._1.getType): Term, e._2))
        def inst(x: Assertion): Assertion = tmp.foldLeft(tmp.foldLeft(x)((y, e) => sv.visit(y, (e._1, e._2))))(
          (y, e) => sv.visit(y, (e._2.asInstanceOf[Identifier].getName, e._3)))
        def instC(x: Constraint): Constraint = tmp.foldLeft(tmp.foldLeft(x)((y, e) => substC(y, e._1, e._2)))(
          (y, e) => substC(y, e._2.asInstanceOf[Identifier].getName, e._3))
        val (l1, r1) = (inst(a.l), inst(a.r))
        val moved = theta.map(_._1.getName).toSet
        (l1 == p.l || alphaEqChecker.visit((l1, p.l))) &&
          (r1 == p.r || alphaEqChecker.visit((r1, p.r)) || congruent(r1).exists(x => alphaEqChecker.visit((x, p.r)))) &&
          a.c.filter(x => (cfnv.visit(x) & moved).nonEmpty).forall(x => valid(p.c, instC(x)))
    }
  } catch { case e @ (_: Unsupported | _: MatchError | _: ClassCastException) => trace(s"no instance: $e"); false })

  private def substC(c: Constraint, x: String, t: Term): Constraint = {
    def s(u: Term): Term = tsub.visit(u, (x, t))
    def go(c: Constraint): Constraint = c match {
      case ConstraintAnd(a, b) => ConstraintAnd(go(a), go(b))
      case ConstraintOr(a, b) => ConstraintOr(go(a), go(b))
      case ConstraintAndSet(cs) => ConstraintAndSet(cs.map(go))
      case ConstraintOrSet(cs) => ConstraintOrSet(cs.map(go))
      case ConstraintNot(a) => ConstraintNot(go(a))
      case ConstraintIf(a, b, e) => ConstraintIf(go(a), go(b), go(e))
      case ConstraintLet(y, u, in) => ConstraintLet(y, s(u), if (y == x) in else go(in))
      case ConstraintRelational(op, l, r) => ConstraintRelational(op, s(l), s(r))
      case q: ConstraintDistinct => go(ConstraintAndSet(q.expand()))
      case q: ConstraintEqs => go(ConstraintAndSet(q.expand()))
      case b => b
    }
    go(c)
  }
}
