package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.internal.config.ConnectionSettingsFactory
import com.torronix.develocity.agent.sbt.internal.logging.XsbtiLoggerAdapter
import com.torronix.enterprise.agent.storage.AgentStorage
import com.torronix.scan.plugin.internal.buildinfo.system.SystemInfo
import com.torronix.scan.plugin.internal.publishing.core.ScanPublisher

/**
 * Builds one scan publisher per call from the current context and clears the agent session
 * afterwards.
 */
final class BuildScanPublisher(contextAccess: ContextProvider) {

  def publish(): Unit = {
    val plugin = contextAccess.context()
    val ctx = AgentContext(plugin)
    val configuration = ctx.configuration
    val cacheKeyGenerator = AgentStorage.of(ctx.storageDirectory).directory
    val logger = new XsbtiLoggerAdapter(ctx.logger)
    // without a configured server, the build scan goes where the build would have published it
    val settings = ConnectionSettingsFactory.createConnectionSettings(configuration, Some(plugin.getUserAgent))
    if (settings.address.isEmpty()) settings.serverAddress(ctx.defaultServer)

    val buildScanBuilder = new ScanPublisher(
      logger,
      settings,
      ctx.toolVersion,
      cacheKeyGenerator,
      SystemInfo.current(),
      ctx.environment
    )

    buildScanBuilder.publish(null)

    // force clean context
    ctx.clearAgentSession()
  }

}
