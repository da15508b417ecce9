/*
 * Collects the free names of a program type: base types and type variables reached through every
 * constructor, minus variables bound by an enclosing recursive type.
 */
package improve.ttype
package visitor

import scalax.visitor.{TypeFreeNames,VisitorException}

/**
 * Determine free names of type (base types and type variables)
 */ 
class ProgramTypeFreeNames extends TypeFreeNames[ProgramType] {
  override def visit(e: ProgramType, a: Unit = ()): Set[ProgramType] = e match {
  	case CmdType => Set(CmdType)
    case BoolType => Set(BoolType)
    case IntType => Set(IntType)
    case RecordType(l) => l flatMap { x => visit(x._2) } toSet
    case RefType(t) => visit(t)
    case SumType(l) => l flatMap { x => visit(x._2) } toSet
    case FunType(ps, ret) => { 
      val set1 = ps flatMap { x => visit(x) } toSet
      val set2 = visit(ret)
      set1 ++ set2
    }
    // The binder is removed after its body is visited, so RecursiveType("a",
    // RefType(TypeVariable("a"))) yields the empty set.
    case RecursiveType(tv,t) => visit(t) - TypeVariable(tv)
    case TypeVariable(name) => Set(TypeVariable(name))
    case _ => throw new VisitorException("ProgramType " + e + " not supported")
  }  
}
