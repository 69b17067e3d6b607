package com.torronix.develocity.agent.sbt.internal.scan

import com.torronix.scan.eventmodel.sbt.file.SbtFileRef_1_0
import com.torronix.scan.plugin.internal.futures.RefQuery
import com.torronix.scan.plugin.internal.refs.files.FileRefCollector

case class HashableProjectRef(build: FileRefCollector[SbtFileRef_1_0], project: String) extends HashContributor {
  /**
   * Order matters: the build's contribution goes into the query before the project name.
   */
  override def contributeTo(spec: RefQuery): Unit = {
    build.contributeTo(spec)
    spec.putString(project)
  }
}
