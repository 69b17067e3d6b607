/*
 * Holds the local build cache settings together with a mutable availability flag. The flag starts
 * true only when the given status equals Available; setAvailable may change it later, and active
 * reports its current value.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache.cache2

import java.io.File

import com.torronix.develocity.agent.sbt.internal.buildcache.status.{Available, AvailabilityListener, Status}

case class LocalBuildCacheConfiguration(cacheability: Status,
                                        storeEnabled: Boolean,
                                        directory: File,
                                        cleanupConfiguration: LocalBuildCacheCleanupConfiguration)
  extends AvailabilityListener {

  /** Starts from the status; a cache found unusable later is set unavailable. */
  @volatile private var available: Boolean = Available == cacheability

  /**
   * The field is volatile, so other threads calling active see this change.
   */
  override def setAvailable(available: Boolean): Unit = this.available = available

  override def getStatus: Status = cacheability

  def active: Boolean = available
}
