/*
 * Translates program-level types into assertion types, and lifts any implicit `T => U` conversion
 * to type definitions, optional types and scoped environments. The single-type conversion recurses
 * over the type's structure, and the wrappers delegate to it or to whatever converter is in scope.
 * Shared substitution, unfolding and free-name visitors are also kept here, with the unfolder
 * built over the substitution visitor.
 */
package improve.implicits

import improve.ttype.visitor.ProgramTypeSubstitution
import improve.ttype.visitor.TypeUnfolder
import improve.ttype.visitor.ProgramTypeFreeNames
import improve.ttype.{ ProgramType, CmdType, BoolType, IntType }
import improve.ttype.{ RecordType, RefType, SumType, FunType, RecursiveType, TypeVariable }

import funspec.implicits.{ TypeImplicits => TI }

import scalax.ttype.{ TypeDef, Type => GenericType }
import scalax.util.{Environment, Env}
import scala.collection.mutable.Stack

object TypeImplicits {

  /**
   * Maps each constructor to its assertion counterpart, recursing into labelled fields, parameters
   * and bodies; `CmdType` has no counterpart and throws an exception with no message.
   */
  implicit def ProgramType2AssertionType(ty: ProgramType): funspec.ttype.AssertionType = ty match {
    case CmdType           => throw new Exception
    case BoolType          => funspec.ttype.BoolType
    case IntType           => funspec.ttype.IntType
    case RecordType(xs)    => funspec.ttype.RecordType(xs.map { case (l, t) => (l, ProgramType2AssertionType(t)) })
    case RefType(ty)       => funspec.ttype.RefType(ProgramType2AssertionType(ty))
    case SumType(xs)       => funspec.ttype.SumType(xs.map { case (l, t) => (l, ProgramType2AssertionType(t)) })
    case FunType(ps, ret)  => funspec.ttype.FunType(ps.map(ProgramType2AssertionType), ProgramType2AssertionType(ret))
    // The recursive assertion type also needs a substitution visitor, which comes from the funspec
    // implicits.
    case RecursiveType(tv, ty) => funspec.ttype.RecursiveType(tv, ProgramType2AssertionType(ty))(TI.atysv)
    case TypeVariable(tv) => funspec.ttype.TypeVariable(tv)
    case _ => throw new Exception("Cannot convert ProgramType " + ty + " to AssertionType")
  }

  implicit def ProgramTypeOpt2AssertionTypeOpt(tyOpt: Option[ProgramType]): Option[funspec.ttype.AssertionType] = tyOpt match {
    case None => None
    case Some(ty) => Some(ProgramType2AssertionType(ty))
  }

  val tysv = new ProgramTypeSubstitution
  val tyuv = new TypeUnfolder(tysv)
  implicit val tyftv : ProgramTypeFreeNames = new ProgramTypeFreeNames

  /**
   * Keeps the definition's name and converts only its body, e.g. through
   * `ProgramType2AssertionType` when that is the implicit in scope.
   */
  implicit def TypeDef2TypeDef[T <: GenericType, U <: GenericType](tydef: TypeDef[T])(implicit converter: T => U): TypeDef[U] =
    tydef match {
      case TypeDef(n, t) => TypeDef(n, converter(t))
    }

  implicit def Environment2Environment[T, U](e: Environment[String, T])
                                            (implicit converter: T => U): Environment[String, U] = {
    // The first loop walks outward through `endScope`, pushing each scope's bindings; popping then
    // rebuilds from the outermost scope. E.g. outer {x}, inner {y}: bind x, open a scope, bind y.
    val stack = Stack[Set[(String, T)]]()
    var value: Option[Environment[String, T]] = Some(e)
    var result: Environment[String, U] = Env[String, U]()
    while (value.isDefined) {
      stack.push(value.get.getCurrent)
      value = value.get.endScope
    }
    while (!stack.isEmpty) {
      val assocs = stack.pop
      assocs.foreach ( x => result.assoc(x._1, converter(x._2)) )
      // A scope is opened only between levels, so no empty scope follows the last one.
      if (!stack.isEmpty)
        result = result.beginScope
    }
    result
  }
}
