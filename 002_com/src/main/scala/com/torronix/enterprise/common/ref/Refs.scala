package com.torronix.enterprise.common.ref

import java.util.concurrent.atomic.AtomicReference

/** A reference whose value can be read and replaced from any thread. */
class MutableRef[T] private[ref] (initial: T) {
  private val value = new AtomicReference[T](initial)

  def get: T = value.get

  def set(v: T): Unit = value.set(v)
}

/** A reference that starts empty; reading it before a value was set is an error. */
final class SettableRef[T] private[ref] () {
  @volatile private var value: Option[T] = None

  def set(v: T): Unit = value = Some(v)

  def get: T = value.getOrElse(throw new IllegalStateException("The value has not been set"))
}

object Refs {
  def mutable[T](initial: T): MutableRef[T] = new MutableRef(initial)

  def settable[T](): SettableRef[T] = new SettableRef[T]()
}
