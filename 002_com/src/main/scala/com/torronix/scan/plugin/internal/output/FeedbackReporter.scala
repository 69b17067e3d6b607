package com.torronix.scan.plugin.internal.output

/** Reports the progress and outcome of an agent operation to the user. */
trait FeedbackReporter {
  def lifecycle(message: String): Unit
  def info(message: String): Unit
  def warn(message: String): Unit
  def error(message: String): Unit
  def error(message: String, t: Throwable): Unit
  def debug(message: String): Unit
}
