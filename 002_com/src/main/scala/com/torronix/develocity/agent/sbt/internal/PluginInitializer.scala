/*
 * Starts the agent bootstrap from the current plugin context. It reads the context once and takes
 * the storage directory from its path config. It then loads the plugin file from agent storage
 * there and passes the logger, connection settings, tool version and environment details to
 * AgentBootstrap. Finally it clears the context's agent session.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.DevelocityException
import com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
import com.torronix.develocity.agent.sbt.internal.config.ConnectionSettingsFactory
import com.torronix.develocity.agent.sbt.internal.logging.XsbtiLoggerAdapter
import com.torronix.enterprise.agent.storage.AgentStorage
import com.torronix.enterprise.version.buildagent.BuildAgent
import com.torronix.scan.plugin.internal.agent.bootstrap.AgentBootstrap
import com.torronix.scan.plugin.internal.buildinfo.system.SystemInfo
import com.torronix.scan.plugin.internal.runtime.environment.AgentEnvironment

class PluginInitializer(contextAccess: ContextProvider) {

  def initialize(): Unit = {
    val context = contextAccess.context()
    // Only SbtDirectories carries a storage directory, so any other path config aborts with
    // DevelocityException before anything is started.
    val storageDir = context.getPathConfig match {
      case directories: SbtDirectories => directories.storageDir
      case _ => throw new DevelocityException("The Develocity plugin not is fully initialized.")
    }

    val configuration: DevelocityConfiguration = context.getConfiguration

    val pluginClassLoader = AgentStorage.of(storageDir.toFile).pluginFile()

    new AgentBootstrap(new XsbtiLoggerAdapter(context.getLogger),
      ConnectionSettingsFactory.createConnectionSettings(configuration, Some(context.getUserAgent)),
      context.getToolVersion,
      pluginClassLoader,
      SystemInfo.current(),
      AgentEnvironment.forTool(BuildAgent.SBT))
    .start(null)

    context.clearAgentSession()
  }
}
