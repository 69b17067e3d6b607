/*
 * Lets an sbt build's file-reference collector take part in hashing as a HashContributor.
 */
package com.torronix.develocity.agent.sbt.internal.model

import com.torronix.scan.eventmodel.sbt.file.SbtFileRef_1_0
import com.torronix.scan.plugin.internal.futures.RefQuery
import com.torronix.scan.plugin.internal.refs.collect.FileRefCollector

case class HashableBuildRef(build: FileRefCollector[SbtFileRef_1_0]) extends HashContributor {
  /**
   * Passes each query straight to the collector.
   */
  override def accept(spec: RefQuery): Unit = build.accept(spec)
}
