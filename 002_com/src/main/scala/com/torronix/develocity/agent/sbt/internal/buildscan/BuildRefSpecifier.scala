package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.scan.plugin.internal.ids.{ScopeSpec, SpecElement}

/**
 * A reference to a build that says what identifies it; builds with the same parts share an id.
 */
trait BuildRefSpecifier extends SpecElement {
  def apply(spec: ScopeSpec): Unit

  override def appendTo(spec: ScopeSpec): Unit = apply(spec)
}
