/*
 * Hands out one shared NoOpLogger instance.
 */
package com.torronix.develocity.agent.sbt.internal.logging

object NullLogging {
  /**
   * Every call returns the same instance, and closing it is harmless because close does nothing.
   */
  def getNullLogger: CloseableLogger = nullLogger
  private val nullLogger = new NoOpLogger
}
