/*
 * Defines an SbtMessage whose newCtx field carries a replacement PluginContext.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import com.torronix.develocity.agent.sbt.internal.PluginContext

case class BuildReloaded(newCtx: PluginContext) extends SbtMessage
