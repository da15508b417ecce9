/*
 * Adapts the generic Unifier to the assertion syntax tree by telling it, for each node, its string
 * tag, its ordered children and whether it is compound. Substitution is left to the
 * SubstMapVisitor passed in. Binding forms (Let, Recursor, LetDeref) list their bound names as
 * typed Id children, so bound names are unified like any other subterm.
 */
package funspec.assertion.visitor

import funspec.assertion._
import funspec.ttype.RefType
import scalax.util.Unifier
import scalax.util.Variable
import scalax.visitor.SubstMapVisitor

class AssertionUnifier(substVisitor: SubstMapVisitor[Any, Any, Variable, Any]) extends Unifier[Variable](substVisitor){
  override def isFunction(x: Any): Boolean = false

  /**
   * Call only on nodes for which isCompound is true, since leaves such as BoolAssertion, Emp or a
   * Value match no case and throw a MatchError.
   */
  override def args(x: Any): List[Any] = x match {
    case Let(x,t,a) =>
      // The bound name x becomes an Id typed like t, followed by t and the body.
      List(Id(x,t.getType),t,a)
    case If(t,then,eelse) =>
      List(t,then,eelse)
    case And(l,r) =>
      List(l,r)
    case Sep(l,r) =>
      List(l,r)
    case SpatAnd(l,r) =>
      List(l,r)
    case AndSet(s) =>
      // For the set and bag forms, child order is whatever toList yields for the collection.
      s.toList
    case SepBag(e) =>
      e.toList
    case SpatAndSet(s) =>
      s.toList
    case Relational(op,l,r) =>
      List(l,r)
    case Recursor(rv,l,a,ttype) =>
      // Children are the recursion variable marked with whether the body is spatial, then one
      // typed Id per parameter, then the body; two parameters give four children.
      List(RecursionVariable(rv,Some(a.isSpatial),ttype)) ++ l.map(e => Id(e._1,Some(e._2))) ++ List(a)
    case RecApp(a,l) =>
      List(a) ++ l
    case BinaryTerm(op,l,r,_) =>
      List(l,r)
    case UnaryTerm(op,t,_) =>
      List(t)
    case LetDeref(x,y,a) =>
      // Assumes y is typed and its refined type is a RefType. Otherwise .get or the cast throws.
      // The bound x gets the type the reference points to.
      List(Id(x,Some(y.getType.get.getRefinedType.asInstanceOf[RefType].t)),y,a)
    case Projection(t,label,_) =>
      List(t)
    case Not(b) =>
      List(b)
    case Fold(_,e,_) =>
      List(e)
    case Unfold(_,e,_) =>
      List(e)
  }

  override def op(x: Any): String = x match {
    case Let(_,_,_) => "let"
    case If(_,_,_) => "if"
    case And(_,_) => "and"
    case Sep(_,_) => "sep"
    case SpatAnd(_,_) => "sand"
    case AndSet(s) => "andSet"
    case SepBag(e) => "sepBag"
    case SpatAndSet(s) => "sandSet"
    case Relational(op,_,_) => s"$op"
    case Recursor(_,_,_,_) => "rec"
    case RecApp(_,_) => "recapp"
    // Operators and labels go into the tag through their string form, so terms with different
    // operators get different tags.
    case BinaryTerm(op,_,_,_) => s"bt_$op"
    case UnaryTerm(op,_,_) => s"ut_$op"
    case LetDeref(_,_,_) => "letderef"
    case Projection(_,l,_) => s"$l"
    case Not(_) => "not"
    case Fold(_,_,_) => "fold"
    case Unfold(_,_,_) => "unfold"
  }

  /**
   * Inputs that are none of these node types and not a Value throw a MatchError.
   */
  override def isCompound(x: Any): Boolean = x match {
    case (BoolAssertion(_)|Emp) => false
    case (Let(_,_,_)|If(_,_,_)|And(_,_)|SpatAnd(_,_)|Sep(_,_)|AndSet(_)|SpatAndSet(_)|SepBag(_)|Relational(_,_,_)|
          Recursor(_,_,_,_)|RecApp(_,_)|BinaryTerm(_,_,_,_)|UnaryTerm(_,_,_)|LetDeref(_,_,_)|Projection(_,_,_)|Not(_)|
          Fold(_,_,_)|Unfold(_,_,_)) => true
    case _: Value => false
  }
}
