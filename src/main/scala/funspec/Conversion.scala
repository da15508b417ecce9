/*
 * Renames bound names in a sequence of assertions until no two binders clash. alpha seeds a
 * Generator with every name in the sequence, then for each clashing name draws fresh names and
 * calls renameFirstBound, one binder per pass, until a pass renames nothing. renameFirstBound
 * walks one assertion, renames a single Let, LetDeref or Recursor binder and substitutes the new
 * identifier into that binder's body. A local done flag stops the walk after the first rename.
 */
package funspec

import funspec.assertion._
import funspec.ttype._
import scala.collection.immutable.Bag
import funspec.implicits.AssertionImplicits._
import scalax.visitor._

object Conversion {

  /**
   * Produces x0, x1, … and skips any name in usedNames; for example, with usedNames {x0} the first
   * call returns x1. Returned names are not added to usedNames, but counter only grows, so one
   * Generator never repeats a name.
   */
  class Generator(usedNames: Set[String] = Set()) {
    val prefix = "x"
    var counter = 0

    def next(): String = {
      var nid: String = null
      do{
        nid = s"$prefix$counter"
        counter = counter + 1
      }while(usedNames.contains(nid))

      nid
    }
  }

  // alpha conversion of a sequence of assertions
  def alpha(es: Seq[Assertion])
           (implicit bnlv: BoundNamesListVisitor[Assertion],
            nv: NamesVisitor[Assertion],
            fnv: FreeNamesVisitor[Assertion],
            sv: SubstitutionVisitor[Assertion, Term]): Seq[Assertion] =
  {
    if(Names.hasBoundNameClashes(es)){
      val g = new Generator(es.flatMap(nv.visit(_)).toSet)
      val clashes = Names.getBoundNameClashes(es)
      // Pairs whether the last pass renamed anything with the current sequence.
      var updt = (false, es)
      clashes.foreach{x =>
        do {
          var nx = g.next()

          var lupdt = false
          val ues = updt._2.map{y =>
            // After one assertion is changed, the rest of this pass passes the remaining
            // assertions through unchanged.
            if(!lupdt){
              val lres = renameFirstBound(x, nx, y)
              if(lres._1) lupdt = true
              lres._2
            }else
              y
          }
          updt = (lupdt, ues)
        }while(updt._1)
      }
      updt._2
    }else es
  }

  // renames the first binder of id in a to nid; the flag tells whether a binder was renamed
  private def renameFirstBound(id: String, nid: String, a: Assertion)
                      (implicit fnv: FreeNamesVisitor[Assertion], sv: SubstitutionVisitor[Assertion, Term]): (Boolean, Assertion)= {

    var done = false

    def renameAux(id: String, nid: String, t: Term): Term = t

    // Once done is set, every remaining subtree is returned as is. Binary cases visit the left
    // side first, so a left binder is renamed before a right one.
    def renameAuxA(a: Assertion): Assertion = if(done) a else a match {
      case bt: BoolAssertion => bt
      case ife@If(b, l, r) =>
        If(renameAux(id, nid, b), renameAuxA(l), renameAuxA(r))
      case lete@Let(y, u, in) =>
        if(y == id){
          val tid = Id(nid, u.getType)
          done = true
          Let(nid, u, sv.visit(in, (y, tid)))
        }else
          Let(y, renameAux(id, nid, u), renameAuxA(in))
      case lete@LetDeref(x, y, in) =>
        if(x == id){
          // The fresh identifier's type is the referenced type under y's refined RefType.
          val tid = Id(nid, Some(y.getType.get.getRefinedType.asInstanceOf[RefType].t))
          done = true
          LetDeref(nid, y, sv.visit(in, (x, tid)))
        }else
          LetDeref(x, renameAux(id, nid, y).asInstanceOf[Identifier], renameAuxA(in))
      case se@Sep(l, r) => Sep(renameAuxA(l), renameAuxA(r))
      case ae@And(l, r) => And(renameAuxA(l), renameAuxA(r))
      case sae@SpatAnd(l, r) => SpatAnd(renameAuxA(l), renameAuxA(r))
      case sb@SepBag(s) => SepBag(Bag() ++ s.map(renameAuxA(_)))
      case sb@AndSet(s) => AndSet(s.map(renameAuxA(_)))
      case sb@SpatAndSet(s) => SpatAndSet(s.map(renameAuxA(_)))
      case na@Not(a) => Not(renameAuxA(a))
      case emp@Emp => emp
      case ar@Relational(op, l, r) => Relational(op, renameAux(id, nid, l), renameAux(id, nid, r))
      case ap@RecApp(a, l) =>
        RecApp(renameAuxA(a), l.map(renameAux(id, nid, _)))
      case rv@RecursionVariable(_, _, _) =>
        rv
      case rc@Recursor(rv, l, b, ty) =>
        // A Recursor binds both its own name and its parameters; the recursor name is checked
        // first, then the first matching parameter.
        if(id == rv){
          done = true
          Recursor(nid, l,  sv.visit(b, (rv, Id(nid, ty))), ty)
        }else{
          l.find(_._1 == id) match {
            case None => Recursor(rv, l, renameAuxA(b), ty)
            case Some(x) =>
              done = true
              Recursor(rv,
                l.map{y =>
                  if (y._1 == id) (nid, y._2) else y
                }, sv.visit(b, (id, Id(nid, Some(x._2)))), ty)
          }
        }
      case pt: PatternAssertion =>
        pt
      // Pattern assertions and recursion variables are kept, but any other AbstractAssertion is
      // rejected.
      case a: AbstractAssertion => throw new Exception(s"Assertion $a not supported")
    }

    val res = renameAuxA(a)

    (done, res)
  }
}
