package com.torronix.scan.plugin.internal.bootstrap.setup

import com.torronix.scan.plugin.internal.buildinfo.system.SystemInfo
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion

/**
 * Prepares build scan capture when the plugin loads: checks the plugin's version can be read and
 * starts the slow system lookups (host name, addresses) so they overlap the build's loading.
 */
object BuildScanBootstrap {
  def initialize(): Unit = {
    CurrentBuildAgentVersion.get()
    SystemInfo.current()
  }
}
