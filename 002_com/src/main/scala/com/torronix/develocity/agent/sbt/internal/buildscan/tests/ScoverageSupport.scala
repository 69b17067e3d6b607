/*
 * Supplies scoverage measurements as a build-cache key input. The key task resolves the project's
 * recorded scoverage data file. If there is none, it creates an empty zip placeholder in the
 * report directory, named after the configuration. The result is a single output file under the
 * fixed name that getComponents also reports.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan.tests

import com.torronix.develocity.agent.sbt.internal.cache.{CacheKeyInputs, OutputFile, ScoverageDirectories}
import sbt._
import sbt.Keys._
import sbt.io.IO

private[internal] object ScoverageSupport {

  object ScoverageSetting extends CacheKeyInputs {

    override def getComponents: Seq[String] = Seq(getDirectoryName)

    override def getKeyTask: Def.Initialize[Task[Seq[OutputFile]]] = Def.task {
      val finalReportDirectory = ScoverageDirectories.reportDirectory(crossTarget.value)
      val directory = configuration.value.id
      val measurementsFile = ProjectTasks.scoverageDataFile.value match {
        // Only a data file that exists on disk is used, so both None and a missing file fall
        // through.
        case Some(file) if file.exists() => file
        case _ =>
          // without recorded measurements an empty archive takes their place
          val file = finalReportDirectory / s"empty-scoverage-measurements-$directory.zip"
          IO.touch(file)
          file
      }
      Seq(new OutputFile(getDirectoryName, measurementsFile))
    }

    private val directoryName = "scoverage-measurements"

    def getDirectoryName: String = directoryName
  }

}
