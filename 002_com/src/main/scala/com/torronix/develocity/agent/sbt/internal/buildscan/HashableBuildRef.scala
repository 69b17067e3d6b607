package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.scan.eventmodel.sbt.file.SbtFileRef_1_0
import com.torronix.scan.plugin.internal.files.refs.BuildFileRefs
import com.torronix.scan.plugin.internal.cache.CacheSpec

case class HashableBuildRef(build: BuildFileRefs[SbtFileRef_1_0]) extends BuildRefSpecifier:
  /**
   * Delegates entirely to build.applyTo and puts nothing into the spec itself.
   */
  override def apply(spec: CacheSpec): Unit = build.applyTo(spec)
end HashableBuildRef
