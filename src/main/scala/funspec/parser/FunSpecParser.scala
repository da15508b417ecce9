/*
 * Parses funspec source into assertions, terms, types and statements with packrat parser
 * combinators. The type and term grammars are abstract classes generic in the nodes they build;
 * ftypes and fterms fill them with funspec's constructors, and the assertion parsers call fterms
 * wherever a term or a relation side is needed. Each positioned parse stamps its node with the
 * position of its first token and remembers the failure that got furthest. statements clears that
 * memory and runs a statement parser until only blanks are left. On a failure it reports the
 * remembered one if that lies further in.
 */
package funspec.parser

import funspec.assertion._
import funspec.ttype._
import scalax.ttype.TypeDef
import scalax.visitor.{FreeNamesVisitor, SubstitutionVisitor}

import scala.reflect.runtime.universe.TypeTag
import scala.util.Try
import scala.util.parsing.combinator.{PackratParsers, RegexParsers}
import scala.util.parsing.input.{NoPosition, Positional}

/**
 * Reads what funspec's printer prints (see funspec.printer.PrettyPrinter for the binding
 * strengths), `/* … */` comments, and the statements of a funspec file: type definitions
 * `type n = T`, predicate definitions `p(x : T, …) = A`, declarations `x : T, …`,
 * `clear`/`show` (optionally `types` or `vars`), checks `A ==>@true, <==, === B` (each relation
 * with an optional expected result), checks under local declarations `x : T, … |- A ==> B`, and
 * the test makers' form `type definitions ;; predicate definitions ;; declarations ;; A ;; B ;;
 * expected results of ==>, <==, ===`.
 */
trait FunSpecParser extends RegexParsers with PackratParsers {
  /**
   * Supplied by whatever mixes the trait in: the two assertion visitors go into every Recursor
   * built here, and the type visitor into every RecursiveType, which unfolds with it.
   */
  def assertion_fnv: FreeNamesVisitor[Assertion]
  def assertion_sv: SubstitutionVisitor[Assertion, Term]
  def assertion_tysv: SubstitutionVisitor[AssertionType, AssertionType]

  /**
   * The flags say which environments the command covers; both are true when neither `types` nor
   * `vars` follows.
   */
  case class SimClear(types: Boolean, vars: Boolean)
  case class SimShow(types: Boolean, vars: Boolean)

  /**
   * Statements of every kind come back in one list as Any; the TypeTag caught where T is inferred
   * lets a consumer tell, say, a TypeDef from a (declarations, check) pair.
   */
  type Item = (Any, TypeTag[_])
  def item[T](x: T)(implicit tag: TypeTag[T]): Item = (x, tag)

  override protected val whiteSpace = """(?s)(?:\s+|/\*.*?\*/)+""".r

  /**
   * ident refuses these; `types` and `vars` are not among them, so they stay usable as names.
   */
  protected def keywords: Set[String] = Set("let", "in", "if", "then", "else", "emp", "true", "false", "not", "and", "or",
    "null", "fold", "unfold", "rec", "letrec", "type", "int", "bool", "ref", "clear", "show")

  // Fails where the next token starts, so it wins over the alternatives that failed there
  def expected(what: String): Parser[Nothing] = Parser(in => Failure(s"$what expected", skipped(in)))
  /**
   * handleWhiteSpace gives the offset past blanks and comments, so positions and failures point at
   * the token, not at the space before it.
   */
  def skipped(in: Input): Input = in.drop(handleWhiteSpace(in.source, in.offset) - in.offset)
  /**
   * The \b keeps a keyword from matching the start of a longer name: kw("in") fails on "index",
   * which ident then reads.
   */
  def kw(s: String): Parser[String] = (s + "\\b").r withFailureMessage s"$s expected"
  /**
   * A keyword matched by the regex becomes a failure at the token, e.g. "name expected, let is a
   * keyword".
   */
  lazy val ident: Parser[String] = Parser(in => ("""[a-zA-Z_][a-zA-Z0-9_]*""".r withFailureMessage "name expected")(in) match {
    case Success(s, _) if keywords(s) => Failure(s"name expected, $s is a keyword", skipped(in))
    case r => r
  })
  /**
   * A lone = only: in "==>" or "===" the lookahead fails, so those symbols are never split into =
   * and a leftover.
   */
  val eqTok: Parser[String] = """=(?![=>])""".r
  /**
   * "<=" is tried before "<", and any match followed by = or > is refused, so "a <== b" yields no
   * relation and leaves <== for rels.
   */
  val relOp: Parser[String] = """(<=|>=|<|>|=)(?![=>])""".r
  lazy val boolLit: Parser[Boolean] = kw("true") ^^ (_ => true) | kw("false") ^^ (_ => false)
  /**
   * The regex takes any number of digits; ^? turns a value outside Int into a failure, so
   * "2147483648" is out of range while "-2147483648" parses.
   */
  lazy val numLit: Parser[Int] = """-?\d+""".r ^? ({ case s if Try(s.toInt).isSuccess => s.toInt }, s => s"$s is out of range")

  // The shared objects (emp, skip) keep no position: one parse would fix it for all
  protected def shared(x: Any): Boolean = x == Emp

  // The failure that got furthest: a shorter alternative that succeeds would hide it
  private var furthest: Option[NoSuccess] = None

  override def positioned[T <: Positional](p: => Parser[T]): Parser[T] = Parser { in =>
    val start = skipped(in)
    val r = p(in)
    r match {
      // Only nodes still without a position are stamped, so an outer positioned keeps what an
      // inner one or chain set, and Emp is left alone.
      case Success(t, _) if t.pos == NoPosition && !shared(t) => t.setPos(start.pos)
      // A failure at the same or a later position replaces the stored one, so at a tie the latest
      // message is kept.
      case ns: NoSuccess if furthest.forall(f => !(ns.next.pos < f.next.pos)) => furthest = Some(ns)
      case _ =>
    }
    r
  }

  /** Types: `int`, `bool`, `ref(T)`, `[a : T, …]`, `<a : T, …>`, `rec t. T`, `(T, …) -> T`, names */
  abstract class TypeGrammar[Ty] {
    def int: Ty
    def bool: Ty
    def ref(t: Ty): Ty
    def record(l: List[(String, Ty)]): Ty
    def sum(l: List[(String, Ty)]): Ty
    def fun(ps: List[Ty], ret: Ty): Ty
    def recursive(tv: String, t: Ty): Ty
    def variable(tv: String): Ty
    /**
     * Tried before plain names; by default it fails, so parsing falls through to ident.
     */
    def other: Parser[Ty] = expected("type")

    lazy val fields: Parser[List[(String, Ty)]] = repsep((ident <~ ":") ~ typ ^^ { case l ~ t => (l, t) }, ",")
    /**
     * The function form is tried before a parenthesized type, so "(int) -> bool" is a function and
     * "(int)" is int; memoization spares reparsing at "(".
     */
    lazy val typ: PackratParser[Ty] =
      (kw("rec") ~> ident) ~ ("." ~> typ) ^^ { case tv ~ t => recursive(tv, t) } |
      ("(" ~> repsep(typ, ",") <~ ")") ~ ("->" ~> typ) ^^ { case ps ~ r => fun(ps, r) } |
      "(" ~> typ <~ ")" |
      kw("int") ^^ (_ => int) | kw("bool") ^^ (_ => bool) | kw("ref") ~> "(" ~> typ <~ ")" ^^ ref |
      "[" ~> fields <~ "]" ^^ record | "<" ~> fields <~ ">" ^^ sum | other | ident ^^ variable | expected("type")
  }

  /**
   * Terms, from loosest: or, and, relations, + -, * /, unary - and not, fold[T] and unfold[T],
   * projections, atoms; binary operators group to the left.
   */
  abstract class TermGrammar[T <: Positional, Ty](types: TypeGrammar[Ty]) {
    def bin(op: String, l: T, r: T): T
    def un(op: String, t: T): T
    def id(x: String): T
    def num(n: Int): T
    def bool(b: Boolean): T
    def nul: T
    def record(l: List[(String, T)]): T
    def proj(t: T, label: String): T
    def fold(ty: Ty, t: T): T
    def unfold(ty: Ty, t: T): T

    /**
     * Folds left, giving each new node its left operand's position: "a - b - c" becomes bin("-",
     * bin("-", a, b), c), placed where a starts.
     */
    private def chain(p: Parser[T], op: Parser[String]): Parser[T] = p ~ rep(op ~ p) ^^ {
      case a ~ l => l.foldLeft(a) { case (x, o ~ y) => bin(o, x, y).setPos(x.pos) }
    }
    /**
     * Each level takes its operands from the next tighter one, so "a or b and c < d" becomes or(a,
     * and(b, <(c, d))).
     */
    lazy val term: PackratParser[T] = chain(conj, kw("or"))
    lazy val conj: PackratParser[T] = chain(rel, kw("and"))
    lazy val rel: PackratParser[T] = chain(arith, relOp)
    lazy val arith: PackratParser[T] = chain(mul, "[+-]".r)
    lazy val mul: PackratParser[T] = chain(unary, "[*/]".r)
    /**
     * postfix comes before the prefix operators, so "-5" is read whole by numLit as a literal,
     * while "- 5" and "-x" become un("-", …).
     */
    lazy val unary: PackratParser[T] = positioned(
      (kw("fold") ~> "[" ~> types.typ <~ "]") ~ unary ^^ { case ty ~ t => fold(ty, t) } |
      (kw("unfold") ~> "[" ~> types.typ <~ "]") ~ unary ^^ { case ty ~ t => unfold(ty, t) } |
      postfix | ("-" | kw("not")) ~ unary ^^ { case o ~ t => un(o, t) } | expected("term"))
    lazy val postfix: PackratParser[T] = positioned(atom ~ rep("." ~> ident) ^^ { case a ~ ls => ls.foldLeft(a)(proj) })
    /**
     * A record's fields use eqTok, as in "[a = 1, b = x]"; a parenthesized term starts again at
     * the loosest level.
     */
    lazy val atom: PackratParser[T] = positioned(
      numLit ^^ num | boolLit ^^ bool | kw("null") ^^ (_ => nul) | ident ^^ id |
      "[" ~> repsep((ident <~ eqTok) ~ term ^^ { case l ~ t => (l, t) }, ",") <~ "]" ^^ record) |
      "(" ~> term <~ ")"
  }

  object ftypes extends TypeGrammar[AssertionType] {
    def int = IntType
    def bool = BoolType
    def ref(t: AssertionType) = RefType(t)
    def record(l: List[(String, AssertionType)]) = RecordType(l)
    def sum(l: List[(String, AssertionType)]) = SumType(l)
    def fun(ps: List[AssertionType], ret: AssertionType) = FunType(ps, ret)
    def recursive(tv: String, t: AssertionType) = RecursiveType(tv, t)(assertion_tysv)
    def variable(tv: String) = TypeVariable(tv)
  }

  object fterms extends TermGrammar[Term, AssertionType](ftypes) {
    def bin(op: String, l: Term, r: Term) = BinaryTerm(op, l, r, None)
    def un(op: String, t: Term) = UnaryTerm(op, t, None)
    def id(x: String) = Id(x, None)
    def num(n: Int) = NumLit(n)
    def bool(b: Boolean) = BoolLit(b)
    def nul = NullLit(None)
    def record(l: List[(String, Term)]) = Record(l, None)
    def proj(t: Term, label: String) = Projection(t, label, None)
    def fold(ty: AssertionType, t: Term) = Fold(ty, t, None)
    def unfold(ty: AssertionType, t: Term) = Unfold(ty, t, None)
  }

  /**
   * Possibly empty, e.g. "(x : int, y : ref(int))"; shared by recursors, letrec and predicate
   * definitions.
   */
  lazy val params: Parser[List[(String, AssertionType)]] = "(" ~> repsep((ident <~ ":") ~ ftypes.typ ^^ { case x ~ t => (x, t) }, ",") <~ ")"
  lazy val args: Parser[List[Term]] = "(" ~> repsep(fterms.term, ",") <~ ")"

  /**
   * The body is a whole assertion and reaches as far as it can; to apply a recursor, atomic needs
   * it in parentheses before the arguments.
   */
  lazy val recursor: Parser[Assertion] = positioned((kw("rec") ~> ident) ~ params ~ ("." ~> assertion) ^^ {
    case rv ~ l ~ a => Recursor(rv, l, a, None)(assertion_sv, assertion_fnv)
  })

  /** Assertions, from loosest: binders, `and` and `&`, `*`, `not` and relations, atoms */
  lazy val assertion: PackratParser[Assertion] = binder | conj
  /**
   * Each body is a whole assertion, so "let x = 1 in A * B" binds over A * B; the deref form needs
   * "!" and a bare name after =.
   */
  lazy val binder: PackratParser[Assertion] = positioned(
    (kw("if") ~> fterms.term) ~ (kw("then") ~> assertion) ~ (kw("else") ~> assertion) ^^ { case t ~ a ~ b => If(t, a, b) } |
    (kw("let") ~> ident <~ eqTok <~ "!") ~ positioned(ident ^^ (Id(_, None))) ~ (kw("in") ~> assertion) ^^ { case x ~ y ~ a => LetDeref(x, y, a) } |
    (kw("let") ~> ident <~ eqTok) ~ fterms.term ~ (kw("in") ~> assertion) ^^ { case x ~ t ~ a => Let(x, t, a) } |
    recursor |
    (kw("letrec") ~> ident) ~ params ~ (eqTok ~> assertion) ~ (kw("in") ~> assertion) ^^ { case x ~ ps ~ a ~ b => LetRecAss(x, ps, a, b) } |
    (kw("type") ~> ident <~ eqTok) ~ ftypes.typ ~ (kw("in") ~> assertion) ^^ { case n ~ t ~ a => TypeDefAss(TypeDef(n, t), a, None) })
  /**
   * Nests to the right: "A and B & C" becomes And(A, SpatAnd(B, C)); the right side may be a
   * binder, so "A and let x = 1 in B" needs no parentheses.
   */
  lazy val conj: PackratParser[Assertion] = positioned(sep ~ opt((kw("and") | "&") ~ (binder | conj)) ^^ {
    case a ~ None => a
    case a ~ Some("and" ~ b) => And(a, b)
    case a ~ Some(_ ~ b) => SpatAnd(a, b)
  })
  lazy val sep: PackratParser[Assertion] = positioned(unit ~ opt("*" ~> (binder | sep)) ^^ {
    case a ~ None => a
    case a ~ Some(b) => Sep(a, b)
  })
  /**
   * not takes only a unit or binder, so "not A * B" is Sep(Not(A), B); relation sides are read at
   * the + - level, so in "x < y and y < z" the and joins two relations.
   */
  lazy val unit: PackratParser[Assertion] = positioned(
    kw("not") ~> (binder | unit) ^^ Not |
    fterms.arith ~ relOp ~ fterms.arith ^^ { case l ~ op ~ r => Relational(op, l, r) } |
    atomic)
  /**
   * A name with arguments is tried before a bare name, which becomes an unapplied
   * RecursionVariable.
   */
  lazy val atomic: PackratParser[Assertion] = positioned(
    kw("emp") ^^ (_ => Emp) | boolLit ^^ BoolAssertion |
    "?" ~> ident ^^ (PatternAssertion(_, Some(BoolType))) |
    ("(" ~> recursor <~ ")") ~ args ^^ { case r ~ l => RecApp(r, l) } |
    positioned(ident ^^ (RecursionVariable(_, None, None))) ~ args ^^ { case p ~ l => RecApp(p, l) } |
    ident ^^ (RecursionVariable(_, None, None)) |
    "(" ~> assertion <~ ")" | expected("assertion"))

  /**
   * not(kw("in")) keeps "type n = T in A ==> B" from being taken as a definition, so it reaches
   * the check alternative.
   */
  lazy val typeDef: Parser[TypeDef[AssertionType]] = (kw("type") ~> ident <~ eqTok) ~ ftypes.typ <~ not(kw("in")) ^^ { case n ~ t => TypeDef(n, t) }
  lazy val predDef: Parser[LetRecDef] = positioned((ident ~ params <~ eqTok) ~ assertion ^^ { case p ~ ps ~ a => LetRecDef(p, ps, a) })
  lazy val decls: Parser[List[(String, AssertionType)]] = rep1sep((ident <~ ":") ~ ftypes.typ ^^ { case x ~ t => (x, t) }, ",")

  /** clear and show, for both environments or for `types` or `vars` alone */
  def command[C](name: String, make: (Boolean, Boolean) => C): Parser[C] = kw(name) ~> opt(kw("types") | kw("vars")) ^^ {
    // "show" alone gives make(true, true), "show types" make(true, false), "show vars" make(false,
    // true).
    case None => make(true, true)
    case Some(which) => make(which == "types", which == "vars")
  }

  lazy val rels: Parser[List[(String, Option[Boolean])]] = rep1sep((("==>" | "<==" | "===") withFailureMessage "==>, <== or === expected") ~ opt("@" ~> boolLit) ^^ { case r ~ b => (r, b) }, ",")
  lazy val check: Parser[(Assertion, List[(String, Option[Boolean])], Assertion)] = assertion ~ rels ~ assertion ^^ { case a ~ r ~ b => (a, r, b) }
  /**
   * Either relations or three booleans in the fixed order ==>, <==, ===, e.g. "true, false, true".
   */
  lazy val expected: Parser[List[(String, Option[Boolean])]] = rels |
    boolLit ~ ("," ~> boolLit) ~ ("," ~> boolLit) ^^ { case a ~ b ~ c => List(("==>", Some(a)), ("<==", Some(b)), ("===", Some(c))) }
  /**
   * rep(typeDef) may match nothing, so this form fails at the first missing ";;"; absent
   * declarations become Nil in the last item.
   */
  lazy val sectioned: Parser[List[Item]] = rep(typeDef) ~ (";;" ~> rep(predDef)) ~ (";;" ~> opt(decls)) ~
    (";;" ~> assertion) ~ (";;" ~> assertion) ~ (";;" ~> expected) ^^ {
    case ts ~ ps ~ ds ~ a ~ b ~ r => ts.map(item(_)) ++ ps.map(item(_)) :+ item((ds.getOrElse(Nil), (a, r, b)))
  }

  /**
   * The "|-" form comes before bare decls, which would otherwise take the declarations alone and
   * leave "|-"; bare decls give one item per declaration.
   */
  lazy val simStatement: Parser[List[Item]] =
    sectioned |
    typeDef ^^ (d => List(item(d))) |
    command("clear", SimClear) ^^ (c => List(item(c))) |
    command("show", SimShow) ^^ (c => List(item(c))) |
    predDef ^^ (d => List(item(d))) |
    (decls <~ "|-") ~ check ^^ { case ds ~ c => List(item((ds, c))) } |
    decls ^^ (_.map(item(_))) |
    check ^^ (c => List(item(c)))

  /** Statements up to the end of the input; the first that fails gives the error */
  def statements(p: Parser[List[Item]]): Parser[List[Item]] = Parser { in =>
    val items = scala.collection.mutable.ListBuffer[Item]()
    var rest = in
    var failed: Option[NoSuccess] = None
    furthest = None
    // No separator is needed: each statement starts where the last ended, and trailing blanks and
    // comments count as the end.
    while (failed.isEmpty && !skipped(rest).atEnd) p(rest) match {
      case Success(l, next) => items ++= l; rest = next
      // The remembered failure wins when it lies beyond this one, so a deep message isn't hidden
      // by an earlier alternative's.
      case ns: NoSuccess => failed = Some(furthest.filter(ns.next.pos < _.next.pos).getOrElse(ns))
    }
    failed.getOrElse(Success(items.toList, rest))
  }

  def parseSimTest(src: String): ParseResult[List[(Any, TypeTag[_])]] = parseAll(statements(simStatement), src)
}
