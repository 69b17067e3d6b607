package com.torronix.develocity.agent.sbt.internal.buildscan.data

import java.io.File

import com.torronix.enterprise.version.buildagent.BuildAgentVersion

object BuildScanDataFactory {

  /**
   * One folder per plugin version, so that a build scan spooled by another version is never read.
   */
  def create(storageDir: File, agentVersion: BuildAgentVersion): ScanData =
    ScanData(new File(new File(storageDir, "build-scan-data"), agentVersion.asString()))
}
