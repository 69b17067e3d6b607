/*
 * Implements CloseableLogger with every method doing nothing. The by-name message and throwable
 * parameters are never evaluated, so building them costs nothing.
 */
package com.torronix.develocity.agent.sbt.internal.logging

import sbt.util.Level

final class NoOpLogger extends CloseableLogger {
  override def trace(t: => Throwable): Unit = ()
  override def success(message: => String): Unit = ()
  override def log(level: Level.Value, message: => String): Unit = ()
  override def close(): Unit = ()
}
