/*
 * Type-checks an expression tree and returns a rebuilt copy in which each node carries its
 * computed type. It uses two environments, one for variable types and one for named type
 * definitions. typeCheck recurses through child expressions first and then reads their filled-in
 * types. Types are expanded against the definition environment before any comparison, so a named
 * type and its definition compare as equal. Failures surface as NameNotFound, WrongType,
 * TypeCheckException or VisitorException.
 */
package improve.program.visitor

import improve.program._
import improve.implicits.TypeImplicits._
import scalax.exception._
import scalax.ttype.TypeDef
import scalax.util._
import scalax.visitor._
import improve.ttype._
import improve.ttype.visitor._

class ExpressionTypeChecker(tyUnf: TypeUnfolder,
tyFn: TypeFreeNames[ProgramType])
  extends TypeChecker[Expression, ProgramType, Environment[String, TypeDef[ProgramType]]] {
  /**
   * The first element maps variables to types and the second maps type names to definitions; visit
   * splits the pair into typeCheck's two arguments.
   */
  type env = (Environment[String, ProgramType],
    Environment[String, TypeDef[ProgramType]])

  def getTypeExpander = tyUnf

  def visit(e: Expression, a : env) = typeCheck(a._1,a._2)(e)

  /**
   * Each case type-checks its children before calling getType.get on them, so child results always
   * carry Some type when they are read.
   */
  def typeCheck(e: Environment[String, ProgramType],
    denv: Environment[String, TypeDef[ProgramType]]) (t: Expression)
      : Expression = (t match {
    case NullLit(ty) =>
      NullLit(expandTypeOpt(ty, denv))

    case bl@BoolLit(_) =>
      bl

    case nl@NumLit(_) =>
      nl

    // The stored type is expanded before it is attached, so Id and IdIdx carry the unfolded type
    // rather than a type name.
    case v: Identifier =>
      e.find(v.getName) match {
        case None =>
          throw NameNotFound(v.getName,
            ScalaException.getPositionalMessage(v,
              "unknown identifier " + v))
        case Some(z0) =>
          val nz = expandType(z0, denv)
          v match {
            case Id(s, _) => Id(s, Some(nz))
            case IdIdx(s, i, _) => IdIdx(s, i, Some(nz))
            case _ => throw VisitorException(s"Variable $t not supported")
          }
      }

    // The record type lists the checked fields in source order, and any duplicate labels are kept
    // as written.
    case Record(l, _) =>
      val nl = l map (x => (x._1, typeCheck(e,denv)(x._2)))
      Record(nl,
        Some(RecordType(nl map (x =>
          (x._1, x._2.getType.get)))))

    // find returns the first field with label l, so if a label is duplicated, the earliest field's
    // type is used.
    case Projection(r, l, _) =>
      val rt = typeCheck(e, denv)(r)
      expandType(rt.getType.get, denv) match {
        case RecordType(fs) =>
          fs.find(x => x._1 == l) match {
            case None =>
              throw NameNotFound(l,
                ScalaException.getPositionalMessage(t,
                  s"${l} is not a label for ${r}"))
            case Some(y) =>
              Projection(rt, l, Some(y._2))
          }
        case _ =>
          throw WrongType(
            ScalaException.getPositionalMessage(r,
              s"$r is not a record"))
      }

    // The two null cases must precede the general binary case. A null literal has no type of its
    // own here, so it takes the expanded type of the other operand, which must be a RefType.
    case BinaryExpression("=", nl@NullLit(_), r, _) =>
      val nr = typeCheck(e, denv)(r)
      val rt = expandType(nr.getType.get, denv)
      rt match {
        case RefType(_) =>
          BinaryExpression("=",
            NullLit(Some(rt)).setPos(nl.pos),
            nr,
            Some(BoolType))
        case _ =>
          throw WrongType(
            ScalaException.getPositionalMessage(nr,
              s"expected ref(_) for $nr found $rt"))
      }

    case BinaryExpression("=", l, r@NullLit(_), _) =>
      val nl = typeCheck(e, denv)(l)
      val lt = expandType(nl.getType.get, denv)
      lt match {
        case RefType(_) =>
          BinaryExpression("=",
            nl,
            NullLit(Some(lt)).setPos(r.pos),
            Some(BoolType))
        case _ =>
          throw WrongType(
            ScalaException.getPositionalMessage(nl,
              s"expected ref(_) for $nl found $lt"))
      }


    // Both operands must expand to equal types before the operator is examined. For example, 1 +
    // true fails here, while 1 < 2 passes and yields BoolType.
    case BinaryExpression(op, l, r, _) =>
      val nl = typeCheck(e, denv)(l)
      val nr = typeCheck(e, denv)(r)
      val lt = expandType(nl.getType.get, denv)
      val rt = expandType(nr.getType.get, denv)
      if (lt != rt)
        throw WrongType(
          ScalaException.getPositionalMessage(t,
            "binary operands must be from the same type"))
      // Only lt is tested because rt was just shown to equal it; "=" accepts any shared type.
      val bt = op match {
        case "=" => Some(BoolType)
        case ">" | "<" | ">=" | "<=" =>
          if (lt != IntType) {
            throw WrongType(
              ScalaException.getPositionalMessage(nl,
                s"expected $IntType found $lt"))
          }
          Some(BoolType)
        case "and" | "or" =>
          if (lt != BoolType) {
            throw WrongType(
              ScalaException.getPositionalMessage(nl,
                s"expected $BoolType found $lt"))
          }
          Some(BoolType)
        case "+" | "-" | "*" | "/" =>
          if (lt != IntType) {
            throw WrongType(
              ScalaException.getPositionalMessage(nl,
                s"expected $IntType found $lt"))
          }
          Some(IntType)
        case _ =>
          throw TypeCheckException(s"Unsupported operator $op")
      }
      BinaryExpression(op, nl, nr, bt)

    // The result type is the operand's own expanded type, so "not" yields BoolType and "-" yields
    // IntType.
    case UnaryExpression(op, r, _) =>
      val nr = typeCheck(e, denv)(r)
      val rt = expandType(nr.getType.get, denv)
      op match {
        case "not" =>
          if (rt != BoolType) {
            throw WrongType(
              ScalaException.getPositionalMessage(nr,
                s"expected $BoolType found $rt"))
          }
        case "-" =>
          if (rt != IntType) {
            throw WrongType(
              ScalaException.getPositionalMessage(nr,
                s"expected $IntType found $rt"))
          }
        case _ =>
          throw TypeCheckException(s"Unsupported operator $op")
      }

      UnaryExpression(op, nr, Some(rt))

    // The type given to Fold must expand to a RecursiveType. The expected operand type is found by
    // visiting its body with the pair of its type variable and the whole type, and the node is
    // then typed as the recursive type.
    case Fold(ty, t1, _) =>
      val nt = typeCheck(e, denv)(t1)
      val rty = expandType(ty, denv)
      val rt = rty match {
        case rt: RecursiveType => rt
        case _ =>
          throw WrongType(
            ScalaException.getPositionalMessage(ty,
              s"expected recursive type found $ty"))
      }
      val expectedType : ProgramType = tysv.visit(rt.t, (rt.tv, rt))
      val tt = nt.getType.get
      if (expandType(tt, denv) != expandType(expectedType, denv))
        throw WrongType(
          ScalaException.getPositionalMessage(nt,
            s"expected $expectedType found $tt"))
      Fold(rt, nt, Some(rt))

    // Unfold is the reverse of Fold: the operand must have the recursive type itself, and the
    // result type is the visited body.
    case Unfold(ty, t1, _) =>
      val nt = typeCheck(e, denv)(t1)
      val rty = expandType(ty, denv)
      val rt = rty match {
        case rt: RecursiveType => rt
        case _ =>
          throw WrongType(
            ScalaException.getPositionalMessage(ty,
              s"expected recursive type found $ty"))
      }
      val expectedType : ProgramType = rt
      val tt = nt.getType.get
      if (expandType(tt, denv) != expandType(expectedType, denv))
        throw WrongType(
          ScalaException.getPositionalMessage(nt,
            s"expected $expectedType found $tt"))
      Unfold(rt, nt, Some(tysv.visit(rt.t, (rt.tv, rt))))

  }).setPos(t.pos)
}
