/*
 * Supplies implicit visitors for program expressions and programs, plus conversions that turn
 * program expressions and identifiers into assertion terms. Each program-level visitor wraps the
 * matching expression-level visitor, so the expression visitors are declared first. Object vals
 * initialise top to bottom, and a val read before its own line would still be null. The
 * conversions recurse over the expression tree and map each case to its assertion counterpart,
 * throwing on any case they do not cover.
 */
package improve.implicits

import funspec.assertion.{
  BinaryTerm,
  Identifier,
  Term,
  UnaryTerm
}

import funspec.implicits.AssertionImplicits.{
  atycv
}

import improve.ttype.{
  ProgramType
}

import improve.program.{
  BinaryExpression,
  BoolLit,
  Expression,
  Fold,
  Id,
  IdIdx,
  Location,
  NullLit,
  NumLit,
  Projection,
  Record,
  UnaryExpression,
  Unfold
}

import improve.program.visitor.{
  ExpressionBoundNames,
  ExpressionBoundNamesList,
  ExpressionFreeNames,
  ExpressionFreeVariables,
  ExpressionSubstitution,
  ExpressionTypeChecker,
  ProgramBoundNames,
  ProgramBoundNamesList,
  ProgramFreeNames,
  ProgramFreeVariables,
  ProgramSubstitution,
  ProgramTypeChecker
}

import scalax.visitor.{
  NamesVisitor
}

import improve.implicits.TypeImplicits.{
  tyuv,
  tyftv,
  ProgramType2AssertionType,
  ProgramTypeOpt2AssertionTypeOpt
}

object ProgramImplicits {

  implicit val efnv = new ExpressionFreeNames
  implicit val efvv = new ExpressionFreeVariables
  implicit val ebnv = new ExpressionBoundNames
  implicit val ebnlv = new ExpressionBoundNamesList
  /**
   * Combines the free-name and bound-name expression visitors into one names visitor.
   */
  implicit val env = new NamesVisitor (efnv, ebnv)

  implicit val esv = new ExpressionSubstitution
  implicit val etycv = new ExpressionTypeChecker(tyuv, tyftv)

  implicit val pfnv = new ProgramFreeNames (efnv)
  implicit val pfvv = new ProgramFreeVariables (efvv)
  implicit val pbnv = new ProgramBoundNames (ebnv)
  implicit val pbnlv = new ProgramBoundNamesList (ebnlv)
  implicit val pnv = new NamesVisitor (pfnv, pbnv)

  /**
   * Needs the expression substitution and both free-name visitors, so it must follow all of them.
   */
  implicit val psv = new ProgramSubstitution(esv, pfnv, efnv)
  /**
   * Declared last because it reads the expression type checker, the program substitution and the
   * program free-name visitor.
   */
  implicit val ptycv = new ProgramTypeChecker(etycv, tyuv, psv, pfnv, atycv)

  /**
   * Converts children recursively and keeps operators, names and type annotations; e.g.
   * BinaryExpression(op, Id x, NumLit 1, ty) becomes BinaryTerm(op, Id x, NumLit 1, ty).
   */
  implicit def Expression2Term (expression : Expression) : Term = expression match {
    case Record (l, ty) =>
      // Field labels are kept and only each field's value is converted.
      funspec.assertion.Record (l.map (x => (x._1, Expression2Term (x._2))), ty)
    case Projection (r, l, ty) =>
      funspec.assertion.Projection (Expression2Term (r), l, ty)
    case BinaryExpression (op, l, r, ty) =>
      BinaryTerm (op, Expression2Term (l), Expression2Term (r), ty)
    case UnaryExpression (op, t, ty) => UnaryTerm (op, Expression2Term (t), ty)
    case Id (n, ty) => funspec.assertion.Id (n, ty)
    case IdIdx (n, i, ty) => funspec.assertion.IdIdx (n, i, ty)
    case NumLit (n) => funspec.assertion.NumLit (n)
    case BoolLit (b) => funspec.assertion.BoolLit (b)
    case NullLit (ty) => funspec.assertion.NullLit (ty)
    case Location (n, ty) => funspec.assertion.Location (n, ty)
    // The fold type is converted to an assertion type explicitly.
    case Fold (ty : ProgramType, t, tyOpt) =>
      funspec.assertion.Fold (
        ProgramType2AssertionType (ty),
        Expression2Term (t),
        tyOpt
      )
    case Unfold (ty : ProgramType, t, tyOpt) =>
      funspec.assertion.Unfold (
        ProgramType2AssertionType (ty),
        Expression2Term (t),
        tyOpt
      )
    // Any other expression kind cannot be converted and raises an exception.
    case _ =>  throw  new Exception (s"Cannot convert Expression $expression to Term")
  }

  implicit def ExpressionId2TermId (x : Id) : funspec.assertion.Id =
    funspec.assertion.Id (x.name, x.ttype)

  @throws(classOf[Exception])
  implicit def ExpressionIdentifier2TermIdentifier (x : improve.program.Identifier) : Identifier = x match {
    case Id (n, ty) => funspec.assertion.Id (n, ty)
    case IdIdx (n, i, ty) => funspec.assertion.IdIdx (n, i, ty)
    case _ => throw new Exception (s"Identifier $x not supported")
  }

}
