package com.torronix.develocity.agent.sbt.internal.cache

import java.io.File

/**
 * Where a cached task's result is written before it is stored in the build cache.
 */
object OutputFileHolder {
  def outputDirectory(target: File): File = new File(target, "develocity-cached-results")
}
