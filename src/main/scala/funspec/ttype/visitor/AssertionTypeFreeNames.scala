/*
 * Collects the base types (bool, int) and the free type variables of an AssertionType by
 * structural recursion, removing a recursive type's own variable from its body's set so that only
 * unbound variables remain.
 */
package funspec.ttype
package visitor

import scalax.visitor.TypeFreeNames

/**
 * The base types and the free type variables of a type.
 */
class AssertionTypeFreeNames extends TypeFreeNames[AssertionType] {
  override def visit(e: AssertionType, a: Unit = ()): Set[AssertionType] = e match {
    case BoolType | IntType | TypeVariable(_) => Set(e)
    case RecordType(l) => l.flatMap(x => visit(x._2)).toSet
    case RefType(t) => visit(t)
    case SumType(l) => l.flatMap(x => visit(x._2)).toSet
    case FunType(ps, ret) => ps.flatMap(x => visit(x)).toSet ++ visit(ret)
    case RecursiveType(tv, t) => visit(t) - TypeVariable(tv)
  }
}
