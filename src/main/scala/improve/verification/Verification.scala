/*
 * Checks improve programs against funspec assertions by pushing a pre-condition forward through
 * the program, yielding one resulting assertion per path. verify matches on program shape and
 * recurses on sub-programs. Heap steps (dereference, assignment, loop) build a PointsTo
 * transition, and transformAssertion runs it through the simulation to get a LetDeref form of the
 * current assertion. Each case then rewrites that form. Loops are checked against their invariant,
 * and the three-argument verify finally requires every result to imply the post-condition.
 * guessAssertion and makeAssertion turn the leaves of a simulation graph into If-chains that
 * replace patterns in an assertion.
 */
package improve.verification

import funspec.Conversion.Generator
import funspec.assertion._
import funspec.lts.TransitionSystem._
import funspec.lts.{InvalidNodeState, PatternInvalidNodeState, PatternSimNodeState, SimNodeState, Simulation, SimulationEntry, StartNode}
import funspec.ttype._
import improve.program.{Assign, If, Let, LetAlloc, Program, SeqComp, Skip, While}
import improve.ttype.RefType
import scalax.util.{Debuggable, Pattern}

class Verification(sim : Simulation) extends Debuggable {
  import funspec.implicits.AssertionImplicits.{anv => assertionNameVisitor, asimplifier => assertionSimplifier, asv => assertionSubstVisitor, _}
  import funspec.implicits.ConstraintImplicits.{csimplifier => constraintSimplifier, cfnv => constraintFreeNamesVisitor, _}
  import funspec.implicits.TransitionImplicits.{transfnv => transitionFreeNamesVisitor, transsimplifier => transitionSimplifier, _}
  import improve.implicits.ProgramImplicits.{
    ExpressionIdentifier2TermIdentifier,
    Expression2Term,
    pnv                       => programNameVisitor,
    _
  }
  import improve.implicits.TypeImplicits.ProgramType2AssertionType
  import improve.program.{Id => ProgramId}

  /**
   * Puts sim in implicit scope for imported operations that take a Simulation.
   */
  implicit val simImplicit : Simulation = sim

  def verify(pre : Assertion, p : Program, post : Assertion) : Boolean = {
    val r = verify(pre, p)
    println(s"Verifying that the post-condition holds")
    // forall is true on an empty list, so a program producing no assertions passes.
    r.forall(x => x ==> post)
  }

  def verify(pre : Assertion, p : Program) : List[Assertion] = {
    // Names from both program and pre-condition seed each Generator below, so generated names
    // avoid these names.
    val names = programNameVisitor.visit(p)
    val preNames = assertionNameVisitor.visit(pre)
    p match {
      case Skip => List(pre)
      // Each assertion left by p1 becomes a separate pre-condition for p2, through the list
      // overload.
      case SeqComp(p1,p2) => verify(verify(pre, p1), p2)
      // Branch results are concatenated, so each If doubles the list of paths; the guard is
      // assumed as c = true or its negation.
      case If(c,p1,p2) => verify(And(Relational("=",Expression2Term(c),BoolLit(true)), pre), p1) ++ verify(And(Not(Relational("=",Expression2Term(c),BoolLit(true))), pre), p2)
      case While(x, b, q) => {
        // b is the loop invariant; pre must imply it before anything else is checked.
        val impliesInv = pre ==> b
        println("Verifying that the pre-condition implies the loop invariant",level=scalax.util.Level.INFO)
        if (impliesInv) {
          val gen = new Generator(names ++ preNames)
          val fresh = gen.next
          val xty = x.getType.get
          // The fresh name is typed as the referent type carried by x's RefType refinement.
          val freshidt = Some(ProgramType2AssertionType(xty.getRefinedType.asInstanceOf[RefType].t))
          val freshid = funspec.assertion.Id(fresh,freshidt)
          val trans = funspec.transition.PointsTo(x,freshid)
          // The invariant, not pre, is transformed, so the loop is analysed from b alone.
          transformAssertion(b,trans) match {
            case None => {
              throw new Exception("program does not comply to the specification")
            }
            case Some(guessedAssertion) => guessedAssertion match {
              case BoolAssertion(false) => List(guessedAssertion)
              // The guard accepts only a binding whose reference is x itself.
              case LetDeref(y2,z,a) if ExpressionIdentifier2TermIdentifier(x) == z => {
                val yty = z.getType.get.getRefinedType.asInstanceOf[funspec.ttype.RefType].t
                println("Verifying loop invariant preservation",level=scalax.util.Level.INFO)
                // The body must restore b when started from the invariant with the dereferenced
                // loop value y2 equal to true.
                val preservesInv = verify(LetDeref(y2,z,And(a,Relational("=",funspec.assertion.Id(y2,Some(yty)),BoolLit(true)))), q, b)
                if (preservesInv) {
                  // After the loop the invariant holds with y2 false.
                  return List(LetDeref(y2,z,And(a,Relational("=",funspec.assertion.Id(y2,Some(yty)),BoolLit(false)))))
                } else {
                  throw new Exception("failed to preserve inv")
                }
              }
              case _ => throw new Exception("verification error")
            }
          }
        } else {
          throw new Exception("failed to imply inv")
        }
      }
      // A Let adds the equation x = e, with x typed as e, to the pre-condition.
      case Let(x,e,b) => verify(And(pre, funspec.assertion.Relational("=",Expression2Term(ProgramId(x, e.getType)),e)), b)
      case improve.program.LetDeref(x,y,q) => {
        val yty = y.getType.get
        val xidt = Some(ProgramType2AssertionType(yty.getRefinedType.asInstanceOf[RefType].t))
        val xid = funspec.assertion.Id(x,xidt)
        val trans = funspec.transition.PointsTo(y,xid)
        transformAssertion(pre,trans) match {
          case None => {
            throw new Exception("program does not comply to the specification")
          }
          case Some(guessedAssertion) => guessedAssertion match {
            case LetDeref(z,w,a) if ExpressionIdentifier2TermIdentifier(y) == w => {
              val zty = w.getType.get.getRefinedType.asInstanceOf[funspec.ttype.RefType].t
              // x is equated with z, the name already bound to the value behind y, inside the
              // binding.
              val npre = LetDeref(z,w,And(a,funspec.assertion.Relational("=",funspec.assertion.Id(x,Some(zty)),funspec.assertion.Id(z,Some(zty)))))
              return verify(npre, q)
            }
            case _ => throw new Exception("verification error")
          }
        }
      }
      case LetAlloc(x,e,q) => {
        val gen = new Generator(names++preNames)
        val freshy = gen.next
        // A fresh name is bound as the value behind the new reference x, equal to e, with pre kept
        // inside the binding.
        return verify(LetDeref(freshy,ProgramId(x, Some(RefType(e.getType.get))),And(funspec.assertion.Relational("=",Expression2Term(ProgramId(freshy, e.getType)),e),pre)), q)
      }
      case Assign(x,e) => {
        val gen = new Generator(names++preNames)
        val fresh = gen.next
        val xty = x.getType.get
        val freshidt = Some(ProgramType2AssertionType(xty.getRefinedType.asInstanceOf[RefType].t))
        val freshid = funspec.assertion.Id(fresh,freshidt)
        val trans = funspec.transition.PointsTo(x,freshid)
        transformAssertion(pre,trans) match {
          case None => {
            throw new Exception("program does not comply to the specification")
          }
          case Some(guessedAssertion) => guessedAssertion match {
            case LetDeref(y,w,a) if ExpressionIdentifier2TermIdentifier(x) == w => {
              val yty = w.getType.get.getRefinedType.asInstanceOf[funspec.ttype.RefType].t
              // The old value of *x is renamed to the fresh name, then y = e is added. For
              // example, LetDeref(y, x, y = 1) with Assign(x, 2) gives LetDeref(y, x, fresh = 1 ∧
              // y = 2).
              val na = assertionSubstVisitor.visit(a,(y,funspec.assertion.Id(fresh,Some(yty))))
              return List(LetDeref(y,w,And(na,funspec.assertion.Relational("=",funspec.assertion.Id(y,Some(yty)),e))))
            }
            case _ => throw new Exception("verification error")
          }
        }
      }
      case _ => throw new Exception(s"Program ${p} not supported")
    }
  }

  def transformAssertion(pre : Assertion, trans : funspec.transition.PointsTo) : Option[Assertion] = {
    // The transition starts from empty sets and an empty list; None from the simulation is passed
    // straight through.
    val transformedAssertion = copyTransitionAss((Set(),Nil,Set(),pre))(Set(),Set())(trans, sim)
    transformedAssertion match {
      case None => None
      // The first candidate implied by pre wins; among several, the Set's iteration order decides.
      case Some(taSet) => taSet.find((ta) => pre ==> ta)
    }
  }

  /**
    * Obtains a guess assertion that explains the simulation
    *
    * TODO: use this to localize unsafety within the pre-condition
    *
    */
  def guessAssertion(nleft : Assertion, nright : Assertion) : Assertion = {
    // The second element of the pair is a graph; analysis starts at the first successor of its
    // StartNode.
    val impPair = sim.impliesImpPattern(nleft,nright)
    val node = impPair._2.get(StartNode).diSuccessors.head
    val map = scala.collection.mutable.HashMap.empty[Pattern,scala.collection.mutable.ListBuffer[SimulationEntry]]
    val others = scala.collection.mutable.ListBuffer.empty[SimulationEntry]

    // every path from the given node down to a node without successors
    def getTraces(node : impPair._2.NodeT) : Set[List[impPair._2.NodeT]] = {
      val succs = node.diSuccessors
      succs match {
        // A node without successors ends a trace; otherwise the node is prepended to every trace
        // of every successor.
        case set if set.isEmpty => return Set(List(node))
        case _ => return (for (succ <- succs) yield (for (e <- getTraces(succ)) yield node :: e)).flatten
      }
    }

    // Only the last node of each trace matters; valid and invalid pattern leaves are grouped by
    // their pattern.
    for (trace <- getTraces(node)) {
      impPair._2.Node.toValue(trace.last) match {
        case PatternSimNodeState(x,node) => {
          val list = map.getOrElseUpdate(x,scala.collection.mutable.ListBuffer.empty[SimulationEntry])
          list += node
        }
        case PatternInvalidNodeState(x,node) => {
          val list = map.getOrElseUpdate(x,scala.collection.mutable.ListBuffer.empty[SimulationEntry])
          list += node
        }
        case s => others += s
      }
    }
    // The starting node must be a SimNodeState, or the pattern match throws a MatchError; its
    // third component is the assertion rewritten below.
    val SimNodeState(state) = impPair._2.Node.toValue(node)
    var updatedLeft : Assertion = state._3
    for ((p,l) <- map) {
      val newAssertion = makeAssertion(p, l)
      // Each pattern is replaced by its If-chain through the simulation's apsv visitor.
      updatedLeft = sim.apsv.visit(updatedLeft,(p,newAssertion))
    }
    return updatedLeft
  }

  def makeAssertion(pattern : Pattern, list : scala.collection.mutable.ListBuffer[SimulationEntry]) : Assertion = {
    // make new assertion
    var result : Assertion = BoolAssertion(false)
    // Walking the list backwards makes its first entry the outermost test. For example, [s1, s2]
    // becomes If(c1, a1, If(c2, a2, false)).
    for (elem <- list.reverseIterator) {
      elem match {
        case SimNodeState(state) => {
          // A valid state becomes If(its constraints state._1, constraints state._4 together with
          // assertion state._5, rest of chain).
          result = funspec.assertion.If(Constraint2Term(ConstraintSet2ConstraintAnd(state._1)),And(Constraint2Assertion(ConstraintSet2ConstraintAnd(state._4)),state._5),result)
        }
        case InvalidNodeState(state) => {
          // An invalid state makes the assertion false whenever its constraints hold.
          result = funspec.assertion.If(Constraint2Term(ConstraintSet2ConstraintAnd(state._1)),BoolAssertion(false),result)
        }
        // Other entries contribute nothing; an empty list yields false.
        case _ =>
      }
    }
    result
  }

  /**
   * Results for each pre-condition are flattened in order; an empty list yields an empty result.
   */
  def verify(pres : List[Assertion], p : Program) : List[Assertion] = {
    (for (pre <- pres) yield verify(pre, p)).flatten
  }
}
