/*
 * Replaces each free occurrence of one named type variable with a given type, rebuilding every
 * constructor around the substituted parts; the pair argument holds the name and its replacement.
 */
package improve.ttype
package visitor

import scalax.visitor.{SubstitutionVisitor,VisitorException}

class ProgramTypeSubstitution extends SubstitutionVisitor[ProgramType,ProgramType] {
  override def visit(e: ProgramType, a: (String, ProgramType)): ProgramType = e match {
    case CmdType => CmdType
    case BoolType => BoolType
    case IntType => IntType
    case RecordType(l) => RecordType(l map { x => (x._1, visit(x._2, a)) })
    case RefType(t) => RefType(visit(t, a))
    case SumType(l) => SumType(l map { x => (x._1, visit(x._2, a)) })
    case FunType(ps, ret) => FunType(ps map { x => visit(x, a) }, visit(ret, a))
    // A recursive type that binds the same name shadows it, so its body is returned untouched.
    case RecursiveType(tv, t) if tv == a._1 => e
    case RecursiveType(tv, t) => RecursiveType(tv, visit(t, a))(this)
    case TypeVariable(tv) if tv == a._1 => a._2
    case TypeVariable(tv) => e
    case _ => throw new VisitorException("ProgramType " + e + " not supported")
  }
}
