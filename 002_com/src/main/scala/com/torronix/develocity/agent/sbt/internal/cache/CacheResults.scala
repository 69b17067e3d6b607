package com.torronix.develocity.agent.sbt.internal.cache

import java.io.File

import org.gradle.caching.internal.CacheableEntity
import org.gradle.internal.snapshot.FileSystemSnapshot

object CacheResults {

  private val ResultName = "execution-result"

  /**
   * The parts of a cache entry of a cached task: its result as JSON and its output files, by name.
   */
  class CacheLoadResult(val resultFile: File, val outputs: Map[String, File]) {

    private val parts = outputs + (ResultName -> resultFile)

    def entity: CacheableEntity = new CacheableOutputs(ResultName, "cached-result", parts)

    def snapshots: Map[String, FileSystemSnapshot] = BuildCache2.snapshotFiles(parts)
  }

  object CacheLoadResult {
    /** The parts of an entry to load into a directory, each under its own name. */
    def fromTemp(directory: File, outputNames: Seq[String]): CacheLoadResult =
      new CacheLoadResult(new File(directory, s"$ResultName.json"), outputNames.map(name => name -> new File(directory, name)).toMap)
  }
}
