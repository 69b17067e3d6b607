package com.torronix.develocity.agent.sbt.internal.settings

import java.time.Duration

import com.torronix.develocity.agent.sbt.internal.config.DevelocitySettings

/**
 * The settings of the build scan agent, read from system properties. Each reads the property of a
 * DevelocitySettings entry.
 */
object AgentSettings {

  final class Property[T] private[AgentSettings] (lookup: collection.Map[String, String] => Option[T]) {
    def get(props: collection.Map[String, String]): Option[T] = lookup(props)

    def getOrElse(props: collection.Map[String, String], default: => T): T = get(props).getOrElse(default)
  }

  /** Logs the time spent on each kind of event and watches the publishing thread. */
  val logEventTimings: Property[Boolean] = new Property(DevelocitySettings.monitorExecution.lookup)

  /** Publishes a build scan even when the build ran no task. */
  val publishEmptyBuilds: Property[Boolean] = new Property(DevelocitySettings.captureScanWithoutTasks.lookup)

  val publishAgreement: Property[Boolean] = new Property(DevelocitySettings.publishAgreement.lookup)

  /** How long the upload of a build scan may take. */
  val publishTimeout: Duration = Duration.ofMinutes(2)
}
