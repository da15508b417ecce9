package funspec
import scalax.util.{Env, Environment}
import scalax.visitor._
import scalax.ttype._
import funspec.assertion._
import funspec.ttype.{AssertionType, TypeVariable, FunType, BoolType}

object TypeChecker {
  // Every type variable used in a definition must name an earlier definition.
  @scala.annotation.tailrec
  private def checkDefsAux(l : List[TypeDef[AssertionType]],
                           env : Environment[String,TypeDef[AssertionType]])
                          (implicit ftyn : Visitor[AssertionType,Set[AssertionType],Unit]) : Unit = {
    l match {
      case Nil => ()
      case x::xs => {
        for (e <- ftyn.visit(x.t, ())) {
          e match {
            case TypeVariable(tv) => env.find(tv) match {
              case None => {
                throw new NameNotFound(tv,tv)
              }
              case _ => ()
            }
            case _ => ()
          }
        }
        // The name is bound only after its own type is checked, so a definition may use earlier
        // definitions but not itself or later ones.
        val nenv = env.beginScope
        nenv.assoc(x.name,x)
        checkDefsAux(xs,nenv)
      }
    }
  }

  def checkDefs(l : List[TypeDef[AssertionType]])
               (implicit ftyn : Visitor[AssertionType,Set[AssertionType],Unit]) : Unit = {
    checkDefsAux(l,Env[String,TypeDef[AssertionType]]())
  }
  
  def expandDefs(a : Assertion,
                 defs : List[LetRecDef])(implicit sv : SubstitutionVisitor[Assertion,Term],
                                         fnv : FreeNamesVisitor[Assertion]) : Assertion = {
    // Each definition gets the previous (already expanded) definition unfolded into its body.
    var prev : LetRecDef = null
    val ndefs : Seq[LetRecDef] = for (ddef <- defs) yield {
      val d : LetRecDef =
        if (prev == null) {
          ddef
        } else {
          // prev is already expanded, so unfolding it brings in the definitions prev calls.
          val prevrec = Recursor(prev.name,prev.ps,prev.a,Some(FunType(prev.ps.map((x : (String,AssertionType)) => x._2),BoolType)))
          LetRecDef(ddef.name,ddef.ps,Recursor.unfold(prevrec,ddef.a))
        }
      prev = d
      d
    }
    
    // Unfold all expanded definitions into the assertion.
    var na = a
    // Latest first: a body unfolded into na may still call earlier definitions directly, and
    // those are unfolded after it.
    for (e <- ndefs.reverse) {
      na = Recursor.unfold(Recursor(e.name,e.ps,e.a,Some(FunType(e.ps.map((x : (String,AssertionType)) => x._2),BoolType))),na)
    }
    
    na
  }
}
