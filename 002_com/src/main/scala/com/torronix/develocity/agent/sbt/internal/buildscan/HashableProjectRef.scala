/*
 * Feeds a project reference into a scope spec: first the build's file reference, then the project
 * name string.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.scan.plugin.internal.ids.{ScopeSpec, SpecElement}

case class HashableProjectRef(build: FileRef, project: String) extends SpecElement {
  override def appendTo(spec: ScopeSpec): Unit = {
    build.applyTo(spec)
    spec.putString(project)
  }
}
