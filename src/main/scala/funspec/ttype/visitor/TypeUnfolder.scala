package funspec.ttype
package visitor

import scalax.ttype.TypeDef
import scalax.util.Environment
import scalax.visitor.{SubstitutionVisitor, TypeExpander}

/**
 * Replaces the type names defined in the environment by their (unfolded) definitions.
 * tysv is handed to every RecursiveType rebuilt on the way.
 */
class TypeUnfolder(tysv: SubstitutionVisitor[AssertionType, AssertionType]) extends TypeExpander[AssertionType] {
  override def visit(e: AssertionType, a: Environment[String, TypeDef[AssertionType]]): AssertionType = unfoldType(e, a)

  protected def unfoldType(t: AssertionType, env: Environment[String, TypeDef[AssertionType]]): AssertionType = t match {
    case BoolType | IntType => t
    case RecordType(l) => RecordType(l map { x => (x._1, unfoldType(x._2, env)) })
    case RefType(it) => RefType(unfoldType(it, env))
    case SumType(l) => SumType(l map { x => (x._1, unfoldType(x._2, env)) })
    case FunType(ps, ret) => FunType(ps map { x => unfoldType(x, env) }, unfoldType(ret, env))
    // A binder that a definition shadows leaves the whole type as it is.
    case RecursiveType(tv, it) => (env find tv) match {
      case None => RecursiveType(tv, unfoldType(it, env))(tysv)
      case Some(_) => t
    }
    case TypeVariable(tv) => (env find tv) match {
      case None => t
      case Some(d) => unfoldType(d.t, env)
    }
  }
}
