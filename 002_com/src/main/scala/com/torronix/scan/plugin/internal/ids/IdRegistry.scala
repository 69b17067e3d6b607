package com.torronix.scan.plugin.internal.ids

import scala.collection.mutable

/** Collects the parts that identify a value; two values with the same parts get the same id. */
final class IdSpec private[ids] () {
  private val key = new StringBuilder

  def putLong(value: Long): IdSpec = { key.append('L').append(value).append(';'); this }

  def putString(value: String): IdSpec = { key.append('S').append(value.length).append(':').append(value); this }

  private[ids] def result: String = key.toString
}

/** Gives values ids, counting from 1 in the order they are registered. */
final class IdRegistry[T] private[ids] (describe: (T, IdSpec) => Unit) {

  private val ids = mutable.HashMap.empty[String, Long]

  private def keyOf(value: T): String = {
    val spec = new IdSpec
    describe(value, spec)
    spec.result
  }

  /** The id of the value, a new one if the value was not registered yet. */
  def register(value: T): Long = synchronized {
    ids.getOrElseUpdate(keyOf(value), ids.size + 1L)
  }

  /** The id of a value registered before. */
  def lookup(value: T): Long = synchronized {
    ids.getOrElse(keyOf(value), throw new NoSuchElementException(s"No id was registered for $value"))
  }
}

object IdRegistries {
  def create[T](describe: (T, IdSpec) => Unit): IdRegistry[T] = new IdRegistry[T](describe)
}
