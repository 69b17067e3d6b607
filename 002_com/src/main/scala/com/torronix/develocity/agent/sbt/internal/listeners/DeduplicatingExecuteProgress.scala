/*
 * Wraps sbt ExecuteProgress initial and stop with an atomic flag, so subclass hooks run once per
 * cycle and repeated initial calls are ignored until stop.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import java.util.concurrent.atomic.AtomicBoolean

import sbt.ExecuteProgress

trait DeduplicatingExecuteProgress[F[_]] extends ExecuteProgress[F] {

  private val running = new AtomicBoolean(false)

  protected def deduplicatedInitial(): Unit

  protected def deduplicatedStop(): Unit

  final override def initial(): Unit = {
    if (running.compareAndSet(false, true)) {
      deduplicatedInitial()
    }
  }

  final override def stop(): Unit = {
    // A stop before any initial does nothing.
    if (running.compareAndSet(true, false)) {
      deduplicatedStop()
    }
  }

}
