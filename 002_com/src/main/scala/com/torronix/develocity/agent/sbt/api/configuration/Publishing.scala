package com.torronix.develocity.agent.sbt.api.configuration

/**
 * Decides, at the end of a build, whether its build scan is published, from the build's result
 * and whether the request to the server is authenticated.
 */
sealed trait Publishing {
  def shouldPublish(context: PublishContext): Boolean
}

object Publishing {

  /**
   * What a publish decision is made from; PublishContext is built from it. It lives in the
   * agent's publishing operations, which this package's Publishing shadows.
   */
  type Settings = com.torronix.scan.plugin.internal.operations.publishing.Publishing.Settings

  /**
   * Publishes every build scan, as the public apply of BuildScan does by default.
   */
  private[develocity] def default: Publishing = onlyIf(_ => true)

  def onlyIf(predicate: PublishContext => Boolean): Publishing = PublishingImpl(predicate)

  private case class PublishingImpl(predicate: PublishContext => Boolean) extends Publishing {
    override def shouldPublish(context: PublishContext): Boolean = predicate(context)
  }

}
