/*
 * Adapts a FileRef to BuildRefSpecifier, passing each ScopeSpec straight to FileRef.applyTo.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.scan.plugin.internal.ids.ScopeSpec

case class HashableBuildRef(build: FileRef) extends BuildRefSpecifier {
  override def apply(spec: ScopeSpec): Unit = build.applyTo(spec)
}
