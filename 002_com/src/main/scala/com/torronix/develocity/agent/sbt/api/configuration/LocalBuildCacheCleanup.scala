/*
 * Holds the cleanup settings for the local build cache as an immutable value: an on/off flag, a
 * retention duration and an interval duration. Values come from apply or the package-private
 * default and change only through with methods that return copies.
 */
package com.torronix.develocity.agent.sbt.api.configuration

import java.time.Duration

sealed trait LocalBuildCacheCleanup {

  /**
   * Whether to enable cleanup of the local build cache
   */
  def enabled: Boolean

  /**
   * Cache retention period, defaults to 7 days
   */
  def retention: Duration

  /**
   * Cleanup interval, defaults to 24 hours
   */
  def interval: Duration

  def withEnabled(enabled: Boolean): LocalBuildCacheCleanup
  def withRetention(retention: Duration): LocalBuildCacheCleanup
  def withInterval(interval: Duration): LocalBuildCacheCleanup
}

object LocalBuildCacheCleanup {
  private[develocity] def default: LocalBuildCacheCleanup = LocalBuildCacheCleanupImpl(
    enabled = true,
    retention = Duration.ofDays(7),
    interval = Duration.ofDays(1)
  )

  /**
   * With no arguments this yields enabled = true, a 7-day retention and a 1-day interval, equal to
   * default; Duration.ofDays(1) is the 24 hours named in the interval doc.
   */
  def apply(enabled: Boolean = true, retention: Duration = Duration.ofDays(7), interval: Duration = Duration.ofDays(1)): LocalBuildCacheCleanup =
    LocalBuildCacheCleanupImpl(enabled, retention, interval)

  private case class LocalBuildCacheCleanupImpl(
    override val enabled: Boolean,
    override val retention: Duration,
    override val interval: Duration,
  ) extends LocalBuildCacheCleanup {
    /**
     * Each with method copies the case class, so durations are stored as given, with no check on
     * zero or negative values.
     */
    override def withEnabled(enabled: Boolean): LocalBuildCacheCleanup = copy(enabled = enabled)
    override def withRetention(retention: Duration): LocalBuildCacheCleanup = copy(retention = retention)
    override def withInterval(interval: Duration): LocalBuildCacheCleanup = copy(interval = interval)
  }
}
