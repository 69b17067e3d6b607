package com.torronix.enterprise.pkga

import java.util.function.Supplier
import java.util.{Collections, List => JList, Map => JMap, Set => JSet}

/** Argument checks used by the event classes' constructors. */
object Validation {

  def notNull[T](value: T): T = {
    if (value == null) throw new NullPointerException("A required value is null")
    value
  }

  /** Read-only views; a null stays null so that notNull can still report it. */
  def unmodifiable[T](list: JList[T]): JList[T] = if (list == null) null else Collections.unmodifiableList(list)

  def unmodifiable[K, V](map: JMap[K, V]): JMap[K, V] = if (map == null) null else Collections.unmodifiableMap(map)

  def unmodifiable[T](set: JSet[T]): JSet[T] = if (set == null) null else Collections.unmodifiableSet(set)

  /** The detail is computed only when the condition fails. */
  def check(condition: Boolean, detail: Supplier[_]): Unit =
    if (!condition) throw new IllegalArgumentException(s"Invalid value: ${detail.get()}")
}
