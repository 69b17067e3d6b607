package com.torronix.scan.plugin.internal.ids

import java.util.{Collections, LinkedHashMap => JLinkedHashMap, Map => JMap}

import scala.collection.mutable

/** Collects the parts that identify a value; two values with the same parts get the same id. */
final class ScopeSpec private[ids] () {
  private val key = new StringBuilder

  def putLong(value: Long): ScopeSpec = { key.append('L').append(value).append(';'); this }

  def putString(value: String): ScopeSpec = { key.append('S').append(value.length).append(':').append(value); this }

  def append(part: String): ScopeSpec = putString(part)

  private[ids] def result: String = key.toString
}

/** A value that describes its identity to a ScopeSpec. */
trait SpecElement {
  def appendTo(spec: ScopeSpec): Unit
}

/** The id of a value, and whether this call gave it. */
final case class Assignment(id: Long, isNew: Boolean)

/** Gives values ids, counting from 1 in the order they are first seen; values with the same key share an id. */
final class IdRegistry[T] private[ids] (keyOf: T => Any) {

  private val ids = mutable.LinkedHashMap.empty[Any, (T, Long)]

  def assign(value: T): Assignment = synchronized {
    val key = keyOf(value)
    ids.get(key) match {
      case Some((_, id)) => Assignment(id, isNew = false)
      case None =>
        val id = ids.size + 1L
        ids(key) = (value, id)
        Assignment(id, isNew = true)
    }
  }

  /** The id of the value, a new one if the value was not seen yet. */
  def register(value: T): Long = assign(value).id

  def contains(value: T): Boolean = synchronized(ids.contains(keyOf(value)))

  /** The id of a value seen before. */
  def idOf(value: T): Long = synchronized {
    ids.getOrElse(keyOf(value), throw new NoSuchElementException(s"No id was given to $value"))._2
  }

  def lookup(value: T): Long = idOf(value)

  def isEmpty: Boolean = synchronized(ids.isEmpty)

  /** The values (the first of each key) and their ids, in the order the ids were given. */
  def asMap: JMap[T, java.lang.Long] = synchronized {
    val map = new JLinkedHashMap[T, java.lang.Long]()
    ids.values.foreach { case (value, id) => map.put(value, id) }
    Collections.unmodifiableMap(map)
  }
}

object IdRegistries {
  /** Ids keyed by the parts `describe` gives each value. */
  def create[T](describe: (T, ScopeSpec) => Unit): IdRegistry[T] = new IdRegistry[T](value => {
    val spec = new ScopeSpec
    describe(value, spec)
    spec.result
  })
}

object IdCacheFactory {
  /** Ids keyed by the spec of SpecElement values, and by equality of any other value. */
  def create[T](): IdRegistry[T] = new IdRegistry[T]({
    case element: SpecElement =>
      val spec = new ScopeSpec
      element.appendTo(spec)
      spec.result
    case other => other
  })
}
