/*
 * Type-checks assertion terms by rebuilding each one bottom-up with its type annotation filled in.
 * Identifier types come from the variable environment, and named types are expanded through the
 * type-definition environment before any comparison. Literals, identifiers, records, projections,
 * binary and unary operators, and fold/unfold over recursive types are handled. Any mismatch
 * throws a positional WrongType or NameNotFound error. The visitor entry point unpacks its pair of
 * environments and hands them to typeCheck, and every result takes the source position of the
 * input term.
 */
package funspec.assertion.visitor

import funspec.assertion._
import funspec.ttype.visitor.TypeUnfolder
import funspec.ttype._
import scalax.exception.ScalaException
import scalax.ttype.TypeDef
import scalax.util.Environment
import scalax.visitor._

class TermTypeChecker(tyUnf: TypeUnfolder, tyFn:TypeFreeNames[AssertionType]) extends TypeChecker[Term, AssertionType, Environment[String, TypeDef[AssertionType]]]{

  /**
   * The first tuple component maps variable names to types; the second maps type names to their
   * definitions.
   */
  def visit(e:Term, a:(Environment[String, AssertionType], Environment[String, TypeDef[AssertionType]])):Term = typeCheck(a._1, a._2, e)

  override def getTypeExpander() = tyUnf

  /**
   * Sub-terms are checked first and their types are read with getType.get, so every branch here
   * must return a term whose type is set.
   */
  def typeCheck(e:Environment[String, AssertionType], denv:Environment[String, TypeDef[AssertionType]], t:Term):Term = (t match {
    case NullLit(_)                                     =>
      // A null literal keeps whatever type it already carries, expanded if present.
      NullLit(expandTypeOpt(t.getType, denv))
    case BoolLit(_)                                     =>
      t
    case NumLit(_)                                      =>
      t
    case t:Identifier                              =>
      val z = e.find(t.getName)
      // An unbound name throws NameNotFound with the identifier's position.
      if (z == None) {
        val msg = ScalaException.getPositionalMessage(t,s"unknown identifier $t")
        throw new NameNotFound(t.getName, msg)
      }
      // The looked-up type is expanded so that later equality checks compare structure rather than
      // type names.
      val nz:AssertionType = expandType(z.get, denv)
      t match {
        case Id(name,_)                             =>
          Id(name, Some(nz))
        case IdIdx(name,idx,_)                      =>
          IdIdx(name, idx, Some(nz))
        case _                                      =>
          throw new VisitorException(s"Variable $t not supported")
      }
    case Record(l,_)                                      =>
      // Field order and labels are kept as written, and the record's type pairs each label with
      // its checked field type.
      val nl = l.map((x)=>(x._1,typeCheck(e,denv,x._2)))
      Record(nl, Some(RecordType(nl.map((x)=>(x._1,x._2.getType.get)))))
    case Projection(r,l,_)                        =>
      val rt = typeCheck(e,denv,r)
      // The record's type is expanded before matching. For example, if r has type {x:int, y:bool},
      // then r.y gets bool; a missing label or a non-record type throws.
      val y = expandType(rt.getType.get, denv) match {
        case RecordType(m) =>
          val w = m.find((p)=> p._1 == l)
          if (w == None) {
            val msg = ScalaException.getPositionalMessage(t,s"$l is not a label for $r")
            throw new NameNotFound(l, msg)
          }
          w.get
        case _ =>
          throw new WrongType(ScalaException.getPositionalMessage(r,s"$r is not a record"))
      }
      Projection(rt,l,Some(y._2))
    // These two null cases come before the general "=" case so that null takes the ref type of the
    // other operand. For example, p = null with p of type ref(T) yields a null typed ref(T) and a
    // bool result.
    case BinaryTerm("=",l @NullLit(_),r,_)                    =>
      val nr = typeCheck(e, denv, r)
      expandType(nr.getType.get, denv) match {
        case rt @ RefType(_) =>
          BinaryTerm("=",
            NullLit(Some(rt)).setPos(l.pos),
            nr,
            Some(BoolType)
          )
        case rt  =>
          throw new WrongType(ScalaException.getPositionalMessage(nr,s"expected ref(_) for $nr found $rt"))

      }
    case BinaryTerm("=",l,r @NullLit(_),_)                    =>
      val nl = typeCheck(e, denv, l)
      expandType(nl.getType.get, denv) match {
        case lt @ RefType(_) =>
          BinaryTerm("=",
            nl,
            NullLit(Some(lt)).setPos(r.pos),
            Some(BoolType)
          )
        case lt  =>
          throw new WrongType(ScalaException.getPositionalMessage(nl,s"expected ref(_) for $nl found $lt"))

      }
    case BinaryTerm(op,l,r,_)                     =>
      val nl = typeCheck(e,denv,l)
      val nr = typeCheck(e,denv,r)
      val lt:AssertionType = expandType(nl.getType.get, denv)
      val rt:AssertionType = expandType(nr.getType.get, denv)
      // Operand types must be equal after expansion, so checking only the left type below is
      // enough for each operator.
      if (lt != rt) {
        val msg = ScalaException.getPositionalMessage(t, s"binary operands must be from the same type")
        throw new WrongType(msg)
      }

      // Arithmetic maps int to int, comparisons map int to bool, "and"/"or" need bool, and "="
      // accepts any equal pair.
      val bt:Option[AssertionType] = op match {
        case "=" =>
          Some(BoolType)
        case "and"|"or" =>
          if (lt != BoolType) {
            throw new WrongType(ScalaException.getPositionalMessage(nl,s"expected $BoolType found $lt"))
          }
          Some(BoolType)
        case "+"|"-"|"*"|"/" =>
          if (lt != IntType) {
            throw new WrongType(ScalaException.getPositionalMessage(nl,s"expected $IntType found $lt"))
          }
          Some(IntType)
        case ">"|"<"|">="|"<=" =>
          if (lt != IntType) {
            throw new WrongType(ScalaException.getPositionalMessage(nl,s"expected $IntType found $lt"))
          }
          Some(BoolType)
        case _ =>
          throw new TypeCheckException(s"Unsupported operator $op")
      }
      BinaryTerm(op, nl, nr, bt)
    case UnaryTerm(op,r,_)                        =>
      val nr = typeCheck(e,denv,r)
      val rt:AssertionType = expandType(nr.getType.get, denv)
      op match {
        case "not" =>
          if (rt != BoolType) {
            throw new WrongType(ScalaException.getPositionalMessage(nr,s"expected $BoolType found $rt"))
          }
        case "-"   =>
          if (rt != IntType) {
            throw new WrongType(ScalaException.getPositionalMessage(nr,s"expected $IntType found $rt"))
          }
        case _     =>
          throw new TypeCheckException(s"Unsupported operator $op")
      }
      // A unary term has its operand's type, after "not" has been checked for bool and "-" for
      // int.
      UnaryTerm(op, nr, Some(rt))
    case Fold(ty,body,_)                             =>
      val nt = typeCheck(e,denv,body)
      val rty:AssertionType = expandType(ty, denv)
      // The expected body type is what atysv yields for the recursive type's body, given its
      // variable and the whole recursive type.
      val expectedType = rty match {
        case rec @ RecursiveType(tv,ty) =>
          import funspec.implicits.TypeImplicits.atysv
          atysv.visit(ty, (tv, rec))
        case _ =>
          throw new WrongType(ScalaException.getPositionalMessage(ty,s"expected recursive type found $ty"))
      }
      val tt:AssertionType = nt.getType.get
      if (expandType(tt, denv) != expandType(expectedType, denv)) {
        throw new WrongType(ScalaException.getPositionalMessage(nt,s"expected $expectedType found $tt"))
      }
      // A fold term's type is the expanded recursive type itself.
      Fold(rty, nt, Some(rty))
    case Unfold(ty,body,_)                           =>
      val nt = typeCheck(e,denv,body)
      val rty:AssertionType = expandType(ty, denv)
      val expectedType = rty match {
        case rec @ RecursiveType(tv,ty) =>
          rec
        case _ =>
          throw new WrongType(ScalaException.getPositionalMessage(ty,s"expected recursive type found $ty"))
      }
      val tt:AssertionType = nt.getType.get
      // Unfold reverses fold: the body must have the recursive type, and the result type comes
      // from atysv.
      if (expandType(tt, denv) != expandType(expectedType, denv)) {
        throw new WrongType(ScalaException.getPositionalMessage(nt,s"expected $expectedType found $tt"))
      }
      Unfold(rty, nt, Some({
        import funspec.implicits.TypeImplicits.atysv
        atysv.visit(expectedType.t, (expectedType.tv, expectedType))
      }))
    // Any other term kind is rejected.
    case _: AbstractTerm                          =>
      throw new VisitorException(s"Term $t not supported")
  }).setPos(t.pos)
}
