/*
 * Computes the set of assertions equivalent to a given one under a fixed set of rewrite rules,
 * most of which move LetDeref binders outward: past other binders and out of If, And, SpatAnd and
 * Sep. The public entry simplifies its input and passes it to a worklist loop. That loop rewrites
 * every subterm through recursive public calls, rebuilds each node from every combination of its
 * children's results, and adds the simplified one-step rewrites of each rebuilt node. It repeats
 * on newly found assertions until none appear, then stores the finished set in a shared cache
 * under the input and under each member.
 */
package funspec.lts

import funspec.assertion._
import funspec.implicits.AssertionImplicits._
import funspec.lts.TransitionSystem.SpecialCounter
import scalax.visitor.{FreeNamesVisitor, Simplifier}

import scala.collection.immutable.Bag
import scala.collection.mutable

/**
 * Its only state is the cache; the rule methods depend only on their arguments and implicit
 * visitors.
 */
object Congruences {

  /**
   * Memo table shared by all calls. An assertion maps to the whole set found for it, and each
   * member of that set maps to the same set, so a later query for any member is answered at once.
   * Nothing in this object removes entries, so the table grows with every distinct assertion
   * queried.
   */
  var cache: mutable.Map[Assertion, Set[Assertion]] = mutable.HashMap[Assertion, Set[Assertion]]()

  /**
   * Simplifies before the lookup, so inputs that the simplifier turns into the same form share one
   * cache entry. The implicit visitors are passed on to the rewrite rules, which use them to test
   * free names.
   */
  def congruences(a: Assertion)(implicit sv: Simplifier[Assertion],
                                afnv: FreeNamesVisitor[Assertion], tfnv: FreeNamesVisitor[Term]): Set[Assertion] = {
    congruencesAux(sv.visit(a))
  }

  /**
   * Expects an already simplified assertion as the cache key. Nested subterms go back through
   * congruences rather than this method, so each one is simplified and cached on its own.
   */
  private def congruencesAux(a: Assertion)(implicit sv: Simplifier[Assertion],
                                           afnv: FreeNamesVisitor[Assertion], tfnv: FreeNamesVisitor[Term]): Set[Assertion] = {
    if(cache.contains(a))
      cache(a)
    else {
      // calc is the frontier still to expand, vis holds everything already expanded, and res
      // collects every assertion produced; the input itself enters res only if some round produces
      // it.
      var calc = Set(a)
      var vis = Set[Assertion]()
      var res = Set[Assertion]()
      // expand until no new assertions are reached
      while({
        val d = calc.flatMap(e => {
          (e match {
            // Each binder case rewrites its body on its own and wraps every resulting form in the
            // same binder with the same names.
            case LetDeref(x,y,in) =>
              val cin = congruences(in)
              cin.map(z => LetDeref(x,y,z))

            case Let(x,t,in) =>
              val cin = congruences(in)
              cin.map(z => Let(x,t,z))

            // Two-child cases take the cartesian product of their children's results; two forms
            // for thenA and three for elseA give six If nodes.
            case If(t,thenA,elseA) =>
              val cthen = congruences(thenA)
              val celse = congruences(elseA)
              cthen.flatMap(x => {
                celse.map(y => {
                  If(t,x,y)
                })
              })

            case Sep(l,r) =>
              val cl = congruences(l)
              val cr = congruences(r)
              cl.flatMap(x => {
                cr.map(y => {
                  Sep(x,y)
                })
              })

            case And(l,r) =>
              val cl = congruences(l)
              val cr = congruences(r)
              cl.flatMap(x => {
                cr.map(y => {
                  And(x,y)
                })
              })

            case SpatAnd(l,r) =>
              val cl = congruences(l)
              val cr = congruences(r)
              cl.flatMap(x => {
                cr.map(y => {
                  SpatAnd(x,y)
                })
              })

            // bm holds one sequence of forms per bag member, with multiplicities kept. The counter
            // yields index sequences bounded by limit, and seq(idx) picks the form for member idx,
            // so each pass builds one bag holding one chosen form per member.
            case SepBag(bag) =>
              // every combination of congruent members
              val bm = bag.map(x => congruences(x).toSeq).toSeq
              val limit: Seq[Int] = bm.map((x: Seq[Assertion]) => x.size - 1)
              val counter: SpecialCounter = new SpecialCounter(limit)
              val rset = mutable.Set[SepBag]()
              while(counter.hasNext) {
                val seq = counter.next()
                var ps = Bag[Assertion]()
                for(idx <- seq.indices){
                  val ey = bm(idx)(seq(idx))
                  ps = ps + ey
                }
                rset += SepBag(ps)
              }
              rset.toSet

            // Same enumeration as for SepBag, but the result is built as a Set, so choosing the
            // same form for two members leaves a single member in the new AndSet.
            case AndSet(set) =>
              val bm = set.map(x => congruences(x).toSeq).toSeq
              val limit: Seq[Int] = bm.map((x: Seq[Assertion]) => x.size - 1)
              val counter: SpecialCounter = new SpecialCounter(limit)
              val rset = mutable.Set[AndSet]()
              while(counter.hasNext) {
                val seq = counter.next()
                var ps = Set[Assertion]()
                for(idx <- seq.indices){
                  val ey = bm(idx)(seq(idx))
                  ps = ps + ey
                }
                rset += AndSet(ps)
              }
              rset.toSet

            // Same as AndSet, with the chosen forms wrapped in SpatAndSet.
            case SpatAndSet(set) =>
              val bm = set.map(x => congruences(x).toSeq).toSeq
              val limit: Seq[Int] = bm.map((x: Seq[Assertion]) => x.size - 1)
              val counter: SpecialCounter = new SpecialCounter(limit)
              val rset = mutable.Set[SpatAndSet]()
              while(counter.hasNext) {
                val seq = counter.next()
                var ps = Set[Assertion]()
                for(idx <- seq.indices){
                  val ey = bm(idx)(seq(idx))
                  ps = ps + ey
                }
                rset += SpatAndSet(ps)
              }
              rset.toSet

            // Nodes of other kinds are kept as they are; only the top-level rules can rewrite
            // them.
            case _ =>
              Set[Assertion](e)

          }).flatMap(x => {
            // Each rebuilt node is kept unchanged, and its top-level rewrites are added after
            // simplification; the rebuilt node itself is not simplified here.
            directCongruencesOpt(x).map(sv.visit(_)) + x
          })
        })
        // vis is widened before the difference is taken, so an assertion met again is not expanded
        // twice. In the first round, calc is {a}, vis becomes {a}, res becomes d, and the next
        // frontier is d without a.
        vis = vis ++ calc
        res = res ++ d
        calc = d -- vis
        calc.nonEmpty
      }) ()

      // Storing the set under every member lets the class answer a query for any member, and all
      // these keys share one set value.
      cache.put(a, res)
      for(e <- res){
        cache.put(e, res)
      }
      res
    }
  }

  private def directCongruences(a: Assertion)
                               (implicit afnv: FreeNamesVisitor[Assertion], tfnv: FreeNamesVisitor[Term]): Set[Assertion] = {

    var res = Set[Assertion]()

    res = res ++ (a match {
      case LetDeref(x,y,in) => (in match{
        case If(t,thenA,elseA) =>
          if(tfnv.visit(t).contains(x)){
            Set[Assertion]()
          } else {
            Set[Assertion](If(t,LetDeref(x,y,thenA),LetDeref(x,y,elseA)))
          }

        case Let(z,t,in) =>
          if(tfnv.visit(t).contains(x) || x == z || y.getName == z){
            Set[Assertion]()
          }
          else Set[Assertion](Let(z,t,LetDeref(x,y,in)))

        case LetDeref(z,w,in) =>
          if(w.getName == x || z == y.getName || x == z){
            Set[Assertion]()
          }
          else Set[Assertion](LetDeref(z,w,LetDeref(x,y,in)))

        case And(left,right) =>
          if(!afnv.visit(right).contains(x) && !right.isSpatial){
            Set[Assertion](And(LetDeref(x,y,left),right))
          }
          else Set[Assertion]()

        case SpatAnd(left, right) =>
            Set[Assertion](SpatAnd(LetDeref(x,y,left),LetDeref(x,y,right)))

        case Sep(left,right) =>
            if(afnv.visit(right).contains(x)){
              Set[Assertion]()
            }
            else Set[Assertion](Sep(LetDeref(x,y,left),right))

          case _ => Set[Assertion]()
        }) ++ (if(!afnv.visit(in).contains(x)){
        Set[Assertion](Sep(LetDeref(x,y,BoolAssertion(true)),in))
      } else Set[Assertion]())

      case Let(z,t,in) => in match {
        case LetDeref(x,y,in) =>
          if(tfnv.visit(t).contains(x) || x == z || y.getName == z){
            Set[Assertion]()
          }
          else Set[Assertion](LetDeref(x,y,Let(z,t,in)))
        case _ => Set[Assertion]()
      }

      case If(t,thenA,elseA) => (thenA, elseA) match {
        case (LetDeref(x,y,a), LetDeref(z,w,b)) if x == z && y == w =>
          if(tfnv.visit(t).contains(x)) Set[Assertion]()
          else Set[Assertion](LetDeref(x,y,If(t,a,b)))
        case _ => Set[Assertion]()
      }

      case And(l,r) =>
        ((l, r) match {
          case (LetDeref(x,y,a), LetDeref(z,w,b)) if x == z && y == w =>
            Set[Assertion](LetDeref(x,y,And(a,b)))
          case _ => Set[Assertion]()
        }) ++ ((l, r) match {
          case (LetDeref(x,y,a), r) =>
            if(!afnv.visit(r).contains(x) && !r.isSpatial){
              Set[Assertion](LetDeref(x,y,And(a,r)))
            }
            else Set[Assertion]()
          case _ => Set[Assertion]()
        })

      case SpatAnd(LetDeref(x,y,a), LetDeref(z,w,b)) if x == z && y == w =>
          Set[Assertion](LetDeref(x,y,SpatAnd(a,b)))

      case Sep(l,r) =>
        ((l, r) match {
          case (LetDeref(x,y,a), r) =>
            if(afnv.visit(r).contains(x)){
              Set[Assertion]()
            }
            else Set[Assertion](LetDeref(x,y,Sep(a,r)))
          case _ => Set[Assertion]()
        }) ++ ((l, r) match {
          case (LetDeref(x,y,BoolAssertion(true)), r) =>
            if(afnv.visit(r).contains(x)){
              Set[Assertion]()
            }
            else Set[Assertion](LetDeref(x,y,r))
          case _ => Set[Assertion]()
        })

      case _ => Set[Assertion]()

    })

    res = res ++ (a match {
      case SpatAnd(l,r) => Set[Assertion](SpatAnd(r,l))
      case Sep(l,r) => Set[Assertion](Sep(r,l))
      case And(l,r) => Set[Assertion](And(r,l))
      case _ => Set[Assertion]()
    })

    res = res ++ (a match {
      // Both directions of associativity are listed, here and in the next set. Together with the
      // swaps above, they make every bracketing reachable.
      case SpatAnd(SpatAnd(l,r),c) => Set[Assertion](SpatAnd(l,SpatAnd(r,c)))
      case Sep(Sep(l,r),c) => Set[Assertion](Sep(l,Sep(r,c)))
      case And(And(l,r),c) => Set[Assertion](And(l,And(r,c)))
      case _ => Set[Assertion]()
    })

    res = res ++ (a match {
      case SpatAnd(l,SpatAnd(ll,lr)) => Set[Assertion](SpatAnd(SpatAnd(l,ll),lr))
      case Sep(l,Sep(ll,lr)) => Set[Assertion](Sep(Sep(l,ll),lr))
      case And(l,And(ll,lr)) => Set[Assertion](And(And(l,ll),lr))
      case _ => Set[Assertion]()
    })

    res = res ++ (a match {
      case Sep(SpatAnd(l1,l2),r) => Set(SpatAnd(Sep(l1,r),Sep(l2,r)))
      case And(SpatAnd(l1,l2),r) => Set(SpatAnd(And(l1,r),And(l2,r)))
      case _ => Set[Assertion]()
    })

    res = res ++ (a match {
      // This reverses the distribution above. It applies only when the shared part is
      // structurally equal on both sides.
      case SpatAnd(Sep(l,c1),Sep(r,c2)) if c1 == c2 => Set(Sep(SpatAnd(l,r),c1))
      case SpatAnd(And(l,c1),And(r,c2)) if c1 == c2 => Set(And(SpatAnd(l,r),c1))
      case _ => Set[Assertion]()
    })

    res = res ++ (a match {
      case SpatAnd(l, r) if l == r => Set[Assertion](l)
      case And(l, r) if l == r => Set[Assertion](l)
      // Emp is dropped only on the left; the swap of Sep covers the right side.
      case Sep(Emp, r) => Set[Assertion](r)
      case _ => Set[Assertion]()
    })

    res = res ++ (a match {
      // Sep and And are interchangeable when the right side is non-spatial. When both sides are
      // non-spatial, all three connectives are interchangeable (next set).
      case Sep(l,r) if !r.isSpatial => Set[Assertion](And(l,r))
      case And(l,r) if !r.isSpatial => Set[Assertion](Sep(l,r))
      case _ => Set[Assertion]()
    })

    res = res ++ (a match {
      case Sep(l, r) if !l.isSpatial && !r.isSpatial => Set[Assertion](And(l, r), SpatAnd(l, r))
      case And(l, r) if !l.isSpatial && !r.isSpatial => Set[Assertion](Sep(l, r), SpatAnd(l, r))
      case SpatAnd(l, r) if !l.isSpatial && !r.isSpatial => Set[Assertion](Sep(l, r), And(l, r))
      case _ => Set[Assertion]()
    })

    res = res ++ (a match {
      case SpatAnd(l, r) if l.isSpatial && r.isSpatial => Set[Assertion](And(l, r))
      case And(l, r) if l.isSpatial && r.isSpatial => Set[Assertion](SpatAnd(l, r))
      case _ => Set[Assertion]()
    })

    res
  }


  /**
   * This rule set only moves LetDeref outward or past another binder. It has no commute rule, so
   * the cases with the binder on the right (under And and Sep) are written out.
   */
  private def directCongruencesOpt(a: Assertion)
                                  (implicit afnv: FreeNamesVisitor[Assertion], tfnv: FreeNamesVisitor[Term]): Set[Assertion] = {

    (a match {
      // Under a LetDeref, only a directly nested LetDeref can be moved; any other body gives
      // nothing at this level.
      case LetDeref(x,y,in) => (in match{

        // Swaps two nested dereference binders. The swap is refused when the inner binder reads
        // the outer name (w.getName == x), when the outer binder reads the name the inner one
        // binds (z == y.getName), or when both bind the same name. Because the rule applies again
        // to its own result, both orders are reachable.
        case LetDeref(z,w,in) =>
          if(w.getName == x || z == y.getName || x == z){
            Set[Assertion]()
          }
          else Set[Assertion](LetDeref(z,w,LetDeref(x,y,in)))

        case _ => Set[Assertion]()
      })

      // Moves a LetDeref out of a Let. This is refused when t mentions x, since t would then sit
      // under the x binding; when both bind the same name; or when y names z, since y would then
      // be read outside the Let that binds z.
      case Let(z,t,in) => in match {
        case LetDeref(x,y,in) =>
          if(tfnv.visit(t).contains(x) || x == z || y.getName == z){
            Set[Assertion]()
          }
          else Set[Assertion](LetDeref(x,y,Let(z,t,in)))
        case _ => Set[Assertion]()
      }

      // Hoists a binder that both branches share, compared by both name and source, so If(t,
      // LetDeref(x,y,a), LetDeref(x,y,b)) becomes LetDeref(x,y,If(t,a,b)). It is refused when t
      // mentions x.
      case If(t,thenA,elseA) => (thenA, elseA) match {
        case (LetDeref(x,y,a), LetDeref(z,w,b)) if x == z && y == w =>
          if(tfnv.visit(t).contains(x)) Set[Assertion]()
          else Set[Assertion](LetDeref(x,y,If(t,a,b)))
        case _ => Set[Assertion]()
      }

      case And(l,r) =>
        ((l, r) match {
          case (LetDeref(x,y,a), LetDeref(z,w,b)) if x == z && y == w =>
            Set[Assertion](LetDeref(x,y,And(a,b)))
          case _ => Set[Assertion]()
        }) ++ ((l, r) match {
          // One-sided hoist out of a conjunction, allowed only when the other side has no free x
          // and is not spatial. Because of case order, the right-hand pattern is tried only when
          // the left side is not a LetDeref.
          case (LetDeref(x,y,a), r) =>
            if(!afnv.visit(r).contains(x) && !r.isSpatial){
              Set[Assertion](LetDeref(x,y,And(a,r)))
            }
            else Set[Assertion]()

          case (l, LetDeref(x,y,a)) =>
            if(!afnv.visit(l).contains(x) && !l.isSpatial){
              Set[Assertion](LetDeref(x,y,And(l,a)))
            }
            else Set[Assertion]()

          case _ => Set[Assertion]()
        })

      // SpatAnd has only the two-sided rule; a binder on one side alone is not moved.
      case SpatAnd(LetDeref(x,y,a), LetDeref(z,w,b)) if x == z && y == w =>
        Set[Assertion](LetDeref(x,y,SpatAnd(a,b)))

      case Sep(l,r) =>
        ((l, r) match {
          // Unlike And, Sep needs only the free-name check: Sep(LetDeref(x,y,A), B) with no free x
          // in B becomes LetDeref(x,y,Sep(A,B)).
          case (LetDeref(x,y,a), r) =>
            if(afnv.visit(r).contains(x)){
              Set[Assertion]()
            }
            else Set[Assertion](LetDeref(x,y,Sep(a,r)))

          case (l, LetDeref(x,y,a)) =>
            if(afnv.visit(l).contains(x)){
              Set[Assertion]()
            }
            else Set[Assertion](LetDeref(x,y,Sep(l,a)))

          case _ => Set[Assertion]()
        }) ++ ((l, r) match {
          // A binder whose body is just true is merged into the other side, so
          // Sep(LetDeref(x,y,BoolAssertion(true)), B) also yields LetDeref(x,y,B), under the same
          // check.
          case (LetDeref(x,y,BoolAssertion(true)), r) =>
            if(afnv.visit(r).contains(x)){
              Set[Assertion]()
            }
            else Set[Assertion](LetDeref(x,y,r))

          case (l, LetDeref(x,y,BoolAssertion(true))) =>
            if(afnv.visit(l).contains(x)){
              Set[Assertion]()
            }
            else Set[Assertion](LetDeref(x,y,l))

          case _ => Set[Assertion]()
        })

      // Other nodes have no top-level rewrite here; the loop above still rewrites their subterms.
      case _ => Set[Assertion]()

    })

  }
}
