/*
 * Logs a failed build cache operation at error level, then logs the full stack trace in every
 * case. A BuildCacheOperationException is logged by its own message, and anything else with a
 * message naming the operation.
 */
package com.torronix.develocity.agent.sbt.internal.cache

import com.torronix.develocity.agent.sbt.internal.logging.StackTraces
import org.gradle.caching.internal.controller.BuildCacheOperationException
import sbt.util.Logger

/**
 * Logs okay and not so okay exceptions.
 */
class BuildCacheErrorLogger(logger: Logger) extends FailureHandler {

  override def handleFailure(op: BuildCacheOperation, t1: Throwable): Unit = {
    t1 match {
      case t: BuildCacheOperationException =>
        logger.error(t.getMessage)

      case ex =>
        logger.error(s"Unexpected exception while build cache ${op.toString} operation: ${ex.getMessage}")
    }
    logger.error(StackTraces.stackTraceOf(t1))
  }
}
