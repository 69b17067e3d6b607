/*
 * Coursier cache logger that publishes a download-started or download-finished message for the
 * given project to the plugin message bus, then passes each call on to the parent class, which was
 * built with the optional original logger.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import com.torronix.develocity.agent.sbt.internal.{ContextProvider, PluginContext}
import lmcoursier.definitions.CacheLogger
import sbt.ProjectRef

class DevelocityCoursierCacheLogger(
  context: PluginContext,
  project: ProjectRef,
  original: Option[CacheLogger]
) extends DelegatingCoursierCacheLogger(original) {
  override def downloadingArtifact(url: String): Unit = {
    context.getMessageBus.publish(ArtifactDownloadStarted(project, url))
    super.downloadingArtifact(url)
  }

  /**
   * The success flag is forwarded to the parent but is not put in the message.
   */
  override def downloadedArtifact(url: String, success: Boolean): Unit = {
    context.getMessageBus.publish(ArtifactDownloadFinished(project, url))
    super.downloadedArtifact(url, success)
  }
}

object DevelocityCoursierCacheLogger {
  def apply(contextAccess: ContextProvider, project: ProjectRef, original: Option[CacheLogger]): DevelocityCoursierCacheLogger =
    new DevelocityCoursierCacheLogger(contextAccess.context, project, original)
}
