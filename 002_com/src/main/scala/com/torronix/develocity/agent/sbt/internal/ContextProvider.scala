/*
 * Supplies the current plugin context to callers on demand.
 */
package com.torronix.develocity.agent.sbt.internal

trait ContextProvider {
  def context(): PluginContext
}
