package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.scan.plugin.internal.resourceusage.ResourceUsageCollector

/**
 * The resource usage collector of the build scan being captured: published when the scan starts,
 * finished when the build ends and stopped when the scan's listener closes.
 */
object ResourceUsage {

  @volatile private var collector: Option[ResourceUsageCollector] = None

  /** Replaces the current collector, stopping the one it replaces. */
  def publish(newCollector: ResourceUsageCollector): Unit = synchronized {
    collector.foreach(_.stop())
    collector = Some(newCollector)
  }

  def current: ResourceUsageCollector =
    collector.getOrElse(throw new IllegalStateException("No resource usage collector was published"))

  def stop(): Unit = synchronized {
    collector.foreach(_.stop())
    collector = None
  }
}
