package funspec.ttype
package visitor

import scalax.visitor.SubstitutionVisitor

/**
 * a is (name, replacement): every free TypeVariable with that name becomes the replacement.
 */
class AssertionTypeSubstitution extends SubstitutionVisitor[AssertionType, AssertionType] {
  override def visit(e: AssertionType, a: (String, AssertionType)): AssertionType = e match {
    case BoolType | IntType => e
    case RecordType(l) => RecordType(l map { x => (x._1, visit(x._2, a)) })
    case RefType(t) => RefType(visit(t, a))
    case SumType(l) => SumType(l map { x => (x._1, visit(x._2, a)) })
    case FunType(ps, ret) => FunType(ps map { x => visit(x, a) }, visit(ret, a))
    // A binder with the substituted name shadows it.
    case RecursiveType(tv, _) if tv == a._1 => e
    case RecursiveType(tv, t) => RecursiveType(tv, visit(t, a))(this)
    case TypeVariable(tv) => if (tv == a._1) a._2 else e
  }
}
