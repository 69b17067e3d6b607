/*
 * Assembles a scan publisher from the context's configuration, project details, scan settings and
 * the project's agent storage directory, publishes once, then finishes the context.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.internal.configuration.converter.ConfigurationConverter
import com.torronix.develocity.agent.sbt.internal.project.ProjectInfo
import com.torronix.enterprise.agent.storage.AgentStorage
import com.torronix.enterprise.version.buildagent.BuildAgentType
import com.torronix.scan.plugin.internal.environment.info.{AgentInfo, HostInfo}
import com.torronix.scan.plugin.internal.publishing.core.ScanPublisher

final class BuildScanRunner(context: ScanContext) {

  // Publishes a build scan for the current build, then finishes the context
  def run(): Unit = {
    val configuration = context.configuration
    // Storage is resolved from the project directory, so scans of one project share a directory.
    val storageDir = AgentStorage.of(context.projectDir).directory
    val projectInfo = new ProjectInfo(context.projectInfo)
    val publisher = new ScanPublisher(
      projectInfo,
      ConfigurationConverter.convert(configuration),
      context.scanSettings,
      storageDir,
      HostInfo.current,
      AgentInfo.forAgent(BuildAgentType.SBT)
    )
    publisher.publish(null)
    // Runs only after publish returns; if publishing throws, the context is not finished.
    context.finish()
  }

}
