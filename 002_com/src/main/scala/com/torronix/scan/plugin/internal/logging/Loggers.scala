package com.torronix.scan.plugin.internal.logging

import com.torronix.enterprise.common.ref.MutableRef

/** The plugin's own diagnostics. */
trait InternalLogger {
  def debug(message: String): Unit
  def info(message: String): Unit
  def warn(message: String): Unit
  def error(message: String, failure: Throwable): Unit
}

/** Messages for the person running the build. */
trait UserConsole {
  def info(message: String): Unit
  def warn(message: String): Unit
  def error(message: String): Unit
}

/** Logs to whichever logger the reference holds at the time of the call. */
class LoggingController(ref: MutableRef[InternalLogger]) extends InternalLogger {
  override def debug(message: String): Unit = ref.get.debug(message)
  override def info(message: String): Unit = ref.get.info(message)
  override def warn(message: String): Unit = ref.get.warn(message)
  override def error(message: String, failure: Throwable): Unit = ref.get.error(message, failure)
}

/** Writes to whichever console the reference holds at the time of the call. */
class UserOutputController(ref: MutableRef[UserConsole]) extends UserConsole {
  override def info(message: String): Unit = ref.get.info(message)
  override def warn(message: String): Unit = ref.get.warn(message)
  override def error(message: String): Unit = ref.get.error(message)
}

/** Where an agent operation reports what it decided. */
trait FailureCollector {
  def info(message: String): Unit
}
