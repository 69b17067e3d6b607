/*
 * Adapts an sbt Logger to MessageReporter. Plain output goes to out, warnings to warn and debug
 * text to debug. Styled messages are logged at info level, colored green or red by category.
 */
package com.torronix.develocity.agent.sbt.internal.logging

import com.torronix.scan.plugin.internal.output.MessageReporter
import sbt.util.Logger

class SbtUtilLoggerAdapter(private val logger: Logger) extends MessageReporter {
  override def output(msg: String): Unit = logger.out(msg)
  override def warn(msg: String): Unit = logger.warn(msg)
  override def debug(msg: String): Unit = logger.debug(msg)

  /**
   * The message and the rendered stack trace are logged as two separate debug entries, not as one
   * joined string.
   */
  override def debug(msg: String, e: Throwable): Unit = {
    logger.debug(msg)
    logger.debug(StackTraces.stackTraceOf(e))
  }
  override def output(msg: String, e: Throwable): Unit = {
    logger.out(msg)
    logger.out(StackTraces.stackTraceOf(e))
  }
  /**
   * Success-like categories become green and failure-like ones red. Any other category is logged
   * at info level without color.
   */
  override def styled(identifier: MessageReporter.Category, msg: String): Unit = identifier match {
    case MessageReporter.Category.Success | MessageReporter.Category.SuccessHeader | MessageReporter.Category.Identifier =>
      logger.info(MessageColors.getGreen(msg))
    case MessageReporter.Category.Failure | MessageReporter.Category.FailureHeader | MessageReporter.Category.Error =>
      logger.info(MessageColors.getRed(msg))
    case _ =>
      logger.info(msg)
  }
  /**
   * Both flags are always true, so callers that check them always send output here.
   */
  override def isOutputEnabled(): Boolean = true
  override def isStyledOutputEnabled(): Boolean = true
}
