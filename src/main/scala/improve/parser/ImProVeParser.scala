/*
 * Extends funspec's assertion parser with improve's program types, expressions, commands and file
 * statements. The grammars build on one another: ptypes supplies the type annotations that
 * expressions need for fold and unfold. Expressions feed command1, and program joins commands with
 * ';'. impStatement tries its alternatives in order, and parseProgramTest runs it over a whole
 * source. program_tysv must be supplied by the implementer and is handed to every RecursiveType
 * that ptypes builds.
 */
package improve.parser

import funspec.assertion.Assertion
import funspec.parser.FunSpecParser
import improve.program._
import improve.ttype._
import scalax.ttype.TypeDef
import scalax.visitor.SubstitutionVisitor

import scala.reflect.runtime.universe.TypeTag

/**
 * Reads programs as improve's printer prints them, with funspec's assertions for invariants, pre-
 * and post-conditions, and the statements of an improve file: type definitions `type n = T`,
 * predicate definitions (as in funspec), declarations `x : T, …`, `clear`/`show`, programs under
 * local declarations `x : T, … |- p`, triples `{A} p {B}` and bare programs. `;` binds loosest;
 * a `let` body extends as far right as it can, `if` and `while` take one command per branch or body.
 */
trait ImProVeParser extends FunSpecParser {
  def program_tysv: SubstitutionVisitor[ProgramType, ProgramType]

  /**
   * Results of the clear and show statements, built by the inherited command helper from its two
   * flags.
   */
  case class Clear(types: Boolean, vars: Boolean)
  case class Show(types: Boolean, vars: Boolean)

  /**
   * The command words become reserved, so ident refuses them as variable or binder names.
   */
  override protected def keywords: Set[String] = super.keywords ++ Set("skip", "while", "invariant", "do", "var", "cmd")
  override protected def shared(x: Any): Boolean = super.shared(x) || x == Skip

  /**
   * The inherited TypeGrammar supplies the syntax and calls these constructors; other adds cmd as
   * an extra base type.
   */
  object ptypes extends TypeGrammar[ProgramType] {
    def int = IntType
    def bool = BoolType
    def ref(t: ProgramType) = RefType(t)
    def record(l: List[(String, ProgramType)]) = RecordType(l)
    def sum(l: List[(String, ProgramType)]) = SumType(l)
    def fun(ps: List[ProgramType], ret: ProgramType) = FunType(ps, ret)
    def recursive(tv: String, t: ProgramType) = RecursiveType(tv, t)(program_tysv)
    def variable(tv: String) = TypeVariable(tv)
    override def other: Parser[ProgramType] = kw("cmd") ^^ (_ => CmdType)
  }

  /**
   * Each expression node starts with no type (None), to be filled in by type checking; fold and
   * unfold read their type with ptypes.
   */
  object expressions extends TermGrammar[Expression, ProgramType](ptypes) {
    def bin(op: String, l: Expression, r: Expression) = BinaryExpression(op, l, r, None)
    def un(op: String, e: Expression) = UnaryExpression(op, e, None)
    def id(x: String) = Id(x, None)
    def num(n: Int) = NumLit(n)
    def bool(b: Boolean) = BoolLit(b)
    def nul = NullLit(None)
    def record(l: List[(String, Expression)]) = Record(l, None)
    def proj(e: Expression, label: String) = Projection(e, label, None)
    def fold(ty: ProgramType, e: Expression) = Fold(ty, e, None)
    def unfold(ty: ProgramType, e: Expression) = Unfold(ty, e, None)
  }

  /**
   * Identifiers keep their source position so errors can point at them.
   */
  lazy val pid: Parser[Identifier] = positioned(ident ^^ (Id(_, None)))
  lazy val expr: Parser[Expression] = expressions.term

  /**
   * Commands joined by ';' fold to the right, so a; b; c becomes SeqComp(a, SeqComp(b, c)), and
   * each SeqComp takes its left command's position; packrat parsing memoizes the mutual recursion
   * with command1.
   */
  lazy val program: PackratParser[Program] = positioned(rep1sep(command1, ";") ^^ (_.reduceRight((a, b) => SeqComp(a, b).setPos(a.pos))))
  /**
   * The else branch and the while body take one command, so `if c then a else b; d` sequences d
   * after the whole if, and a sequence needs parentheses there. The dereference (!y) and
   * allocation (var(e)) forms of let are tried before the general let = expr form.
   * expected("command") gives the error when nothing matches.
   */
  lazy val command1: PackratParser[Program] = positioned(
    kw("skip") ^^ (_ => Skip) |
    (kw("if") ~> expr) ~ (kw("then") ~> program) ~ (kw("else") ~> command1) ^^ { case c ~ a ~ b => If(c, a, b) } |
    (kw("while") ~> "!" ~> pid) ~ (kw("invariant") ~> assertion) ~ (kw("do") ~> command1) ^^ { case x ~ i ~ p => While(x, i, p) } |
    (kw("let") ~> ident <~ eqTok <~ "!") ~ pid ~ (kw("in") ~> program) ^^ { case x ~ y ~ p => LetDeref(x, y, p) } |
    (kw("let") ~> ident <~ eqTok <~ kw("var") <~ "(") ~ (expr <~ ")") ~ (kw("in") ~> program) ^^ { case x ~ e ~ p => LetAlloc(x, e, p) } |
    (kw("let") ~> ident <~ eqTok) ~ expr ~ (kw("in") ~> program) ^^ { case x ~ e ~ p => Let(x, e, p) } |
    (pid <~ ":=") ~ expr ^^ { case x ~ e => Assign(x, e) } |
    "(" ~> program <~ ")" | expected("command"))

  /**
   * The regex takes a colon not followed by '=', so an assignment x := e is not read as a
   * declaration.
   */
  lazy val pdecls: Parser[List[(String, ProgramType)]] = rep1sep((ident <~ """:(?!=)""".r) ~ ptypes.typ ^^ { case x ~ t => (x, t) }, ",")
  lazy val triple: Parser[(Assertion, Program, Assertion)] =
    ("{" ~> assertion <~ "}") ~ program ~ ("{" ~> assertion <~ "}") ^^ { case a ~ p ~ b => (a, p, b) }

  /**
   * A declaration list yields one item per name. Declarations followed by '|-' are tried before
   * bare declarations, and bare programs are tried last.
   */
  lazy val impStatement: Parser[List[Item]] =
    (kw("type") ~> ident <~ eqTok) ~ ptypes.typ ^^ { case n ~ t => List(item(TypeDef(n, t))) } |
    command("clear", Clear) ^^ (c => List(item(c))) |
    command("show", Show) ^^ (c => List(item(c))) |
    predDef ^^ (d => List(item(d))) |
    (pdecls <~ "|-") ~ program ^^ { case ds ~ p => List(item((ds, p))) } |
    pdecls ^^ (_.map(item(_))) |
    triple ^^ (t => List(item(t))) |
    program ^^ (p => List(item(p)))

  /**
   * Fails unless the whole source is consumed.
   */
  def parseProgramTest(src: String): ParseResult[List[(Any, TypeTag[_])]] = parseAll(statements(impStatement), src)
}
