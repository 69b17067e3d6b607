package com.torronix.develocity.agent.sbt.internal.buildscan.data

import java.io.File

/**
 * The folder in the storage directory that holds the data of the build scans being captured.
 */
final case class ScanData(directory: File) {

  /** Where the events of a build scan are spooled while it is captured. */
  def spoolDirectory: File = new File(directory, "spool")
}
