package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.internal.logging.SbtLogger
import com.torronix.develocity.agent.sbt.internal.support.BuildScanContextFactory
import com.torronix.enterprise.agent.storage.AgentStorage
import com.torronix.enterprise.version.buildagent.ToolType
import com.torronix.scan.plugin.internal.publishing.core.ScanPublisher
import com.torronix.scan.plugin.internal.system.osinfo.{OsInfo, ToolInfo}

/**
 * Builds one scan publisher per call from the current context and closes the scan session
 * afterwards.
 */
final class BuildScanPublisher(ctx: SbtContext) {

  def publishBuildScan(): Unit = {
    val configuration = ctx.dvConfig
    val cacheKeyGenerator = AgentStorage.locate(ctx.getStorageDirectory).directory
    val logger = new SbtLogger(ctx.getLogger)

    val buildScanBuilder = new ScanPublisher(
      logger,
      BuildScanContextFactory.create(configuration, Some(ctx.getAgentVersionString)),
      ctx.getToolVersion,
      cacheKeyGenerator,
      OsInfo.current(),
      ToolInfo.of(ToolType.SBT)
    )

    buildScanBuilder.publish(null)

    // force clean context
    ctx.clearScanSession()
  }

}
