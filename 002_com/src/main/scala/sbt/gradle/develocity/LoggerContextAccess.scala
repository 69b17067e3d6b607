/*
 * Exposes sbt's global logger context as a single stable value.
 */
package sbt.gradle.develocity

import sbt.util.LoggerContext

object LoggerContextAccess {
  val loggerContext: LoggerContext = LoggerContext.globalContext
}
