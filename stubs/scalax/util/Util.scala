// Stand-in for the marker traits, unifier and debugging support of the outside library `scalax`,
// which can't be had.
package scalax.util

import scalax.visitor.SubstMapVisitor

import scala.reflect.ClassTag

trait Variable {
  def getName(): String
  def isValue(): Boolean
}

trait IndexedVariable extends Variable {
  def getIdx(): Int
}

trait TypeVariable {
  def getName(): String
}

trait Pattern {
  def getName(): String
  def isValue(): Boolean
}

/**
 * First-order unification. Subclasses say which values are compound, with which operator and
 * arguments; values of type V are the variables, everything else must be equal.
 */
class Unifier[V](substVisitor: SubstMapVisitor[Any, Any, V, Any])(implicit ct: ClassTag[V]) {
  def isFunction(x: Any): Boolean = false
  def args(x: Any): List[Any] = Nil
  def op(x: Any): String = x.toString
  def isCompound(x: Any): Boolean = false

  private def isVar(x: Any): Boolean = ct.runtimeClass.isInstance(x)

  def unify(a: Any, b: Any): Option[Map[V, Any]] = unify(a, b, Map[V, Any]())

  protected def unify(a: Any, b: Any, s: Map[V, Any]): Option[Map[V, Any]] =
    if (a == b) Some(s)
    else if (isVar(a)) unifyVar(a.asInstanceOf[V], b, s)
    else if (isVar(b)) unifyVar(b.asInstanceOf[V], a, s)
    else if (isCompound(a) && isCompound(b) && op(a) == op(b) && args(a).size == args(b).size)
      args(a).zip(args(b)).foldLeft(Option(s))((r, p) => r.flatMap(unify(p._1, p._2, _)))
    else None

  private def unifyVar(v: V, t: Any, s: Map[V, Any]): Option[Map[V, Any]] =
    if (s.contains(v)) unify(substVisitor.visit(v, s), t, s)
    else if (isVar(t) && s.contains(t.asInstanceOf[V])) unify(v, substVisitor.visit(t, s), s)
    else if (occurs(v, t, s)) None
    else Some(s + (v -> t))

  private def occurs(v: V, t: Any, s: Map[V, Any]): Boolean =
    if (t == v) true
    else if (isVar(t) && s.contains(t.asInstanceOf[V])) occurs(v, s(t.asInstanceOf[V]), s)
    else !isVar(t) && isCompound(t) && args(t).exists(occurs(v, _, s))
}

object Level extends Enumeration {
  val DEBUG, INFO, WARNING, ERROR = Value
}

/**
 * Where a debuggable component writes its trace.
 */
class Debugger(out: java.io.PrintStream) {
  def log(msg: Any, level: Level.Value): Unit = out.println(s"[$level] $msg")
}

/**
 * A component that traces what it does once a debugger is set, and is silent otherwise.
 */
trait Debuggable {
  private var debugger: Option[Debugger] = None

  def setDebugger(d: Debugger): Unit = debugger = Some(d)

  def println(msg: Any, level: Level.Value = Level.INFO): Unit = debugger.foreach(_.log(msg, level))
}
