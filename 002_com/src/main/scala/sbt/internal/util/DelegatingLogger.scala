/*
 * Fans each log call out to a fixed list of loggers, presenting them as one ManagedLogger.
 */
package sbt.internal.util

import sbt.util.{Level, Logger}

/**
 * Only trace, log and success are overridden here, so only those calls reach the delegates.
 */
class DelegatingLogger(delegates: Seq[Logger]) extends ManagedLogger(
  "DelegatingManagedLogger",
  None,
  None,
  null) {

  // Each by-name argument is evaluated once and shared by all delegates.
  override def trace(t: => Throwable): Unit = {
    val throwable = t
    delegates.foreach(_.trace(throwable))
  }

  override def log(level: Level.Value, message: => String): Unit = {
    val m = message
    delegates.foreach(_.log(level, m))
  }

  override def success(message: => String): Unit = {
    val m = message
    delegates.foreach(_.success(m))
  }
}
