/*
 * Turns internal publishing settings into the public PublishContext view. The companion's apply
 * copies the settings' build results, converted from a Java collection to a Scala Seq, and the
 * authenticated flag into an immutable case class.
 */
package com.torronix.develocity.agent.sbt.api.configuration

import com.torronix.scan.plugin.internal.operations.publishing.Publishing

import scala.jdk.CollectionConverters._

/**
 * A publish context
 */
trait PublishContext {
  /**
   * The build result
   */
  def buildResult: BuildResult

  /**
   * Is the publish request authenticated?
   */
  def authenticated: Boolean
}

object PublishContext {

  /**
   * The result reflects the settings only at the time of the call.
   */
  private[develocity] def apply(publishSettings: Publishing.Settings): PublishContext = {
    PublishContextImpl(
      buildResult = BuildResult(publishSettings.buildResults().asScala.toSeq),
      authenticated = publishSettings.authenticated()
    )
  }

  case class PublishContextImpl(buildResult: BuildResult, authenticated: Boolean) extends PublishContext

}
