// Stand-in for the environments of the outside library `scalax`, which can't be had.
package scalax.util

import scala.collection.mutable

/**
 * Scoped bindings: a scope sees its own bindings and then its parents'.
 */
trait Environment[K, V] {
  def find(k: K): Option[V]
  def assoc(k: K, v: V): Unit
  def assoc(p: (K, V)): Unit = assoc(p._1, p._2)
  def beginScope(): Environment[K, V]
  def endScope(): Option[Environment[K, V]]
  def getCurrent: Set[(K, V)]
}

class Env[K, V](parent: Option[Env[K, V]]) extends Environment[K, V] {
  private val current = mutable.LinkedHashMap[K, V]()

  def find(k: K): Option[V] = current.get(k).orElse(parent.flatMap(_.find(k)))
  def assoc(k: K, v: V): Unit = current.put(k, v)
  def beginScope(): Env[K, V] = new Env(Some(this))
  def endScope(): Option[Env[K, V]] = parent
  def getCurrent: Set[(K, V)] = current.toSet

  /**
   * The visible bindings, one a line, outermost first.
   */
  private def visible: mutable.LinkedHashMap[K, V] = {
    val all = parent.map(_.visible).getOrElse(mutable.LinkedHashMap[K, V]())
    current.foreach { case (k, v) => all.remove(k); all.put(k, v) }
    all
  }

  override def toString(): String = visible.map { case (k, v) => s"$k : $v" }.mkString("\n")
}

object Env {
  def apply[K, V](): Env[K, V] = new Env[K, V](None)
}

/**
 * Bindings numbered in the order they are made, so a name resolves to its de Bruijn level.
 */
trait SeqEnvironment[V] {
  def assoc(k: String, v: V): Unit
  def assoc(p: (String, V)): Unit = assoc(p._1, p._2)
  def findIdx(k: String): Option[Int]
  def beginScope(): SeqEnvironment[V]
}

class SeqEnv[V](parent: Option[SeqEnv[V]]) extends SeqEnvironment[V] {
  private val current = mutable.ArrayBuffer[(String, V)]()

  private def size: Int = parent.map(_.size).getOrElse(0) + current.size

  def assoc(k: String, v: V): Unit = current += ((k, v))

  def findIdx(k: String): Option[Int] = current.lastIndexWhere(_._1 == k) match {
    case -1 => parent.flatMap(_.findIdx(k))
    case i => Some(parent.map(_.size).getOrElse(0) + i)
  }

  def beginScope(): SeqEnv[V] = new SeqEnv(Some(this))
}

object SeqEnv {
  def apply[V](): SeqEnv[V] = new SeqEnv[V](None)
}
