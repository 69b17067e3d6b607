/*
 * Supplies the current SbtContext as an Option, so callers must handle absence.
 */
package com.torronix.develocity.agent.sbt.internal

trait ContextAccess {
  def context: Option[SbtContext]
}
