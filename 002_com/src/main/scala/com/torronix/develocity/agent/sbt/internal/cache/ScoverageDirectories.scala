package com.torronix.develocity.agent.sbt.internal.cache

import java.io.File

/**
 * Where the scoverage plugin keeps its files by default, under the cross target of a project.
 */
object ScoverageDirectories {

  /** The instrumentation written when the sources are compiled with coverage. */
  def instrumentationFile(crossTarget: File): File = new File(new File(crossTarget, "scoverage-data"), "scoverage.coverage")

  /** The reports and measurements written after the tests. */
  def reportDirectory(crossTarget: File): File = new File(crossTarget, "scoverage-report")
}
