package improve.printer
import improve.program._
import improve.ttype._

object PrettyPrinter {
  /**
   * Keyword printed before the bound variable of a recursive type, as in "rec a. int".
   */
  val MU = "rec"

  /**
   * Each sub-program goes through the pa interpolator, so nested compound programs come back in
   * parentheses; for example SeqComp(SeqComp(Skip, Skip), Skip) prints "(skip; skip); skip".
   */
  def asString(a: Program): String = a match {
    case Skip => "skip"
    case SeqComp(p1, p2) => pa"$p1; $p2"
    case If(cond, b1, b2) => pt"if $cond " + pa"then $b1 else $b2"
    // The invariant is spliced with plain s interpolation, so it is printed without the
    // parenthesising applied to the condition and body.
    case While(x, inv, p) => pt"while !$x " + s"invariant $inv do " + pa"$p"
    case Let(x, e, p) => s"let $x = " + pt"$e in " + pa"$p"
    case LetDeref(x, y, p) => s"let $x = " + pt"!$y in " + pa"$p"
    case LetAlloc(x, e, p) => s"let $x = var(" + pt"$e) in " + pa"$p"
    case Assign(x, e) => pt"$x := $e"
    // Program forms not matched above raise an exception rather than printing.
    case _ => throw new Exception(s"Program ${a} not supported")
  }

  def asString(t: Expression): String = t match {
    case Record(fields, _) =>
      if (fields.isEmpty) "[]"
      else {
        def f(e: (String, Expression)): String = s"${e._1} = ${pt"${e._2}"}"
        "[" + f(fields.head) + fields.tail.foldLeft("")((a: String, e: (String, Expression)) => a + ", " + f(e)) + "]"
      }
    case Projection(t1, label, _) => pt"$t1." + s"$label"
    case BinaryExpression(o, t1, t2, _) => pt"$t1 " + s"$o " + pt"$t2"
    case UnaryExpression(o, t1, _) => s"$o " + pt"$t1"
    case Id(x, _) => s"$x"
    // Only the name is printed; the other two components are dropped.
    case IdIdx(x, _, _) => s"${x}"
    case NumLit(n) => s"$n"
    case BoolLit(b) => s"$b"
    case NullLit(_) => "null"
    case loc: Location =>
      val typeText = loc.getType match {
        case None => ""
        case Some(t1) => pty":$t1"
      }
      // A location with m = 3 and type int prints as "l3:int", and as "l3" when it has no type.
      s"l${loc.m}" + typeText
    case Fold(t, e, _) => pty"fold[$t] " + pt"$e"
    case Unfold(t, e, _) => pty"unfold[$t] " + pt"$e"
  }

  def asString(ty: ProgramType): String = ty match {
    case CmdType => "cmd"
    case BoolType => "bool"
    case IntType => "int"
    case RecordType(l) if l.isEmpty => "[]"
    case RecordType(l) =>
      def f(e: (String, ProgramType)): String = s"${e._1} : ${pty"${e._2}"}"
      "[" + f(l.head) + l.tail.foldLeft("")((a: String, e: (String, ProgramType)) => a + ", " + f(e)) + "]"
    case RefType(t) => "ref(" + pty"$t" + ")"
    case SumType(l) if l.isEmpty => "<>"
    case SumType(l) =>
      def f(e: (String, ProgramType)): String = s"${e._1} : ${pty"${e._2}"}"
      "<" + f(l.head) + l.tail.foldLeft("")((a: String, e: (String, ProgramType)) => a + ", " + f(e)) + ">"
    case TypeVariable(t) => s"$t"
    case RecursiveType(tv, t) => s"$MU $tv. " + pty"$t"
    case FunType(ps, ret) if ps.isEmpty => pty"() -> $ret"
    case FunType(ps, ret) =>
      // FunType(List(IntType, BoolType), CmdType) prints "(int, bool) -> cmd".
      pty"(${ps.head}" + ps.tail.foldLeft("")((a: String, e: ProgramType) => a + pty", $e") + pty") -> $ret"
  }

  // String interpolators that print their arguments, parenthesised where needed
  implicit class PrettyPrinting(val sc: StringContext) {
    /**
     * Arguments are turned into strings by parensIfNeeded before s splices them, which ties the
     * asString overloads into mutual recursion.
     */
    def pa(args: Program*): String = sc.s(args.map(a => PrettyPrinter.parensIfNeeded(a)): _*)
    def pt(args: Expression*): String = sc.s(args.map(t => PrettyPrinter.parensIfNeeded(t)): _*)
    def pty(args: ProgramType*): String = sc.s(args.map(ty => PrettyPrinter.parensIfNeeded(ty)): _*)
  }

  // Atomic forms print as is, compound ones are wrapped in parentheses
  private def parensIfNeeded(a: Program): String = a match {
    case Skip | Assign(_, _) => asString(a)
    case _ => "(" + asString(a) + ")"
  }

  private def parensIfNeeded(t: Expression): String = t match {
    // Records count as atomic because they print their own brackets.
    case Id(_, _) | IdIdx(_, _, _) | NumLit(_) | BoolLit(_) | NullLit(_) | _: Location | Record(_, _) => asString(t)
    case _ => "(" + asString(t) + ")"
  }

  private def parensIfNeeded(ty: ProgramType): String = ty match {
    // Types are never wrapped in parentheses.
    case _ => asString(ty)
  }
}
