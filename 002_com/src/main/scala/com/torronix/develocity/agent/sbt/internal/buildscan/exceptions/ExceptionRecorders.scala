/*
 * Returns a new, empty ExceptionRecorder on each call, so exception ids restart at 1.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan.exceptions

import com.torronix.develocity.agent.sbt.internal.AgentContext

object ExceptionRecorders {
  /** One recorder per build scan. */
  def create(context: AgentContext): ExceptionRecorder = new ExceptionRecorder
}
