/*
 * Keeps one process-wide list of publish listeners. ActorFactory.create registers each one, a
 * listener equal to one already present is not added again, and create returns a snapshot in
 * registration order.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import java.util.concurrent.CopyOnWriteArrayList

import com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
import com.torronix.scan.plugin.internal.logging.InternalLogger
import com.torronix.scan.plugin.internal.publish.state.PublishListener
import com.torronix.scan.plugin.internal.runtime.environment.AgentEnvironment

import scala.collection.JavaConverters._

/**
 * The listeners told of each published build scan: those registered when the plugin started.
 */
object PublishListeners {

  /**
   * Copy-on-write, so create can read the list while another thread registers a listener.
   */
  private val registered = new CopyOnWriteArrayList[PublishListener]()

  def register(listener: PublishListener): Unit = registered.addIfAbsent(listener)

  /**
   * Its result depends only on earlier register calls.
   */
  def create(configuration: DevelocityConfiguration, logger: InternalLogger, isInteractive: Boolean, environment: AgentEnvironment): Seq[PublishListener] =
    registered.asScala.toList
}
