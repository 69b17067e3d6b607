/*
 * Holds the local build cache settings as an immutable value: whether the cache is used, whether
 * output is stored, an optional directory and nested cleanup settings. Values come from apply or
 * the package-private default, and changes are made through the with methods, which return new
 * instances and leave the receiver unchanged.
 */
package com.torronix.develocity.agent.sbt.api.configuration

import java.io.File

sealed trait LocalBuildCache {

  /**
   * Whether to use the local build cache
   */
  def enabled: Boolean

  /**
   * Whether to store build output in the local build cache
   */
  def storeEnabled: Boolean

  /**
   * The local build cache directory
   */
  def directory: Option[File]

  /**
   * The cleanup process settings
   */
  def cleanup: LocalBuildCacheCleanup

  /**
   * Each with method returns a copy with one field replaced, so calls chain, as in
   * LocalBuildCache().withEnabled(false).withDirectory(dir), and only the returned value carries
   * the change.
   */
  def withEnabled(enabled: Boolean): LocalBuildCache
  def withStoreEnabled(storeEnabled: Boolean): LocalBuildCache
  def withDirectory(directory: Option[File]): LocalBuildCache
  def withDirectory(directory: File): LocalBuildCache
  def withCleanup(cleanup: LocalBuildCacheCleanup): LocalBuildCache
}

object LocalBuildCache {
  private[develocity] def default: LocalBuildCache = LocalBuildCacheImpl(
    enabled = true,
    storeEnabled = true,
    directory = None,
    cleanup = LocalBuildCacheCleanup.default
  )

  /**
   * With no arguments this gives the same field values as default, because
   * LocalBuildCacheCleanup() and LocalBuildCacheCleanup.default both hold enabled, 7 days and 1
   * day.
   */
  def apply(enabled: Boolean = true, storeEnabled: Boolean = true, directory: Option[File] = None, cleanup: LocalBuildCacheCleanup = LocalBuildCacheCleanup()): LocalBuildCache =
    LocalBuildCacheImpl(enabled, storeEnabled, directory, cleanup)

  private case class LocalBuildCacheImpl(
    override val enabled: Boolean,
    override val storeEnabled: Boolean,
    override val directory: Option[File],
    override val cleanup: LocalBuildCacheCleanup
  ) extends LocalBuildCache {
    override def withEnabled(enabled: Boolean): LocalBuildCache = copy(enabled = enabled)
    override def withStoreEnabled(storeEnabled: Boolean): LocalBuildCache = copy(storeEnabled = storeEnabled)
    override def withDirectory(directory: Option[File]): LocalBuildCache = copy(directory = directory)
    /**
     * Option(directory) turns a null File into None, so passing null clears the directory rather
     * than storing Some(null).
     */
    override def withDirectory(directory: File): LocalBuildCache = withDirectory(Option(directory))
    override def withCleanup(cleanup: LocalBuildCacheCleanup): LocalBuildCache = copy(cleanup = cleanup)
  }
}
