/*
 * Expands type variables in a program type by looking their names up in an environment of type
 * definitions and unfolding each definition found, while recursing structurally through the other
 * constructors.
 */
package improve.ttype
package visitor

import scalax.ttype.TypeDef
import scalax.util.Environment
import scalax.visitor.{SubstitutionVisitor,TypeExpander,VisitorException}

/**
 * The substitution visitor is used only when rebuilding recursive types.
 */
class TypeUnfolder(tysv: SubstitutionVisitor[ProgramType, ProgramType]) extends TypeExpander[ProgramType] {
  override def visit(e: ProgramType, a: Environment[String, TypeDef[ProgramType]]) = unfoldType(e,a)
    
  protected def unfoldType(t: ProgramType, env: Environment[String, TypeDef[ProgramType]]): ProgramType = t match {
    case CmdType => CmdType
    case BoolType => BoolType
    case IntType => IntType
    case RecordType(l) => RecordType(l map { x => (x._1, unfoldType(x._2, env)) })
    case RefType(t) => RefType(unfoldType(t, env))
    case SumType(l) => SumType(l map { x => (x._1, unfoldType(x._2, env)) })
    case FunType(ps, ret) => FunType(ps map { x => unfoldType(x, env) }, unfoldType(ret, env))
    case RecursiveType(tv,it) => (env find tv) match {
      // If a recursive definition is shadowed, do nothing
      case None => RecursiveType(tv, unfoldType(it, env))(tysv)
      case Some(_) => t
    }      
    case TypeVariable(tv) => (env find tv) match {
      // If it is a free variable, do nothing
      case None => t
      // The definition's body is unfolded with the same environment, so names it mentions are
      // expanded too: if x is bound to y and y to IntType, x ends as IntType.
      case Some(ts) => unfoldType(ts.t, env)
    }
    case _ => throw new VisitorException("ProgramType " + t + " not supported")
  }
}
