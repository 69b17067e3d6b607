/*
 * Callback told which build cache operation failed and with what throwable.
 */
package com.torronix.develocity.agent.sbt.internal.cache

trait FailureHandler {
  def handleFailure(op: BuildCacheOperation, t: Throwable): Unit
}
