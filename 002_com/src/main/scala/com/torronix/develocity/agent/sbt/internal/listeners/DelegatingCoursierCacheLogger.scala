/*
 * Forwards the Coursier cache logger callbacks it overrides to an optional delegate logger.
 * Subclasses override chosen callbacks and can call super to keep forwarding.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import lmcoursier.definitions.CacheLogger

/**
 * The delegate is fixed at construction. With None, every callback here does nothing unless a
 * subclass overrides it.
 */
abstract class DelegatingCoursierCacheLogger(delegate: Option[CacheLogger]) extends CacheLogger {
  override def foundLocally(url: String): Unit = delegate.foreach(_.foundLocally(url))
  override def downloadingArtifact(url: String): Unit = delegate.foreach(_.downloadingArtifact(url))
  /**
   * Byte counts pass through unchanged, with no aggregation or throttling at this layer.
   */
  override def downloadProgress(url: String, downloaded: Long): Unit = delegate.foreach(_.downloadProgress(url, downloaded))
  override def downloadedArtifact(url: String, success: Boolean): Unit = delegate.foreach(_.downloadedArtifact(url, success))
  override def checkingUpdates(url: String, currentTimeOpt: Option[Long]): Unit = delegate.foreach(_.checkingUpdates(url, currentTimeOpt))
  override def checkingUpdatesResult(url: String, currentTimeOpt: Option[Long], remoteTimeOpt: Option[Long]): Unit = delegate.foreach(_.checkingUpdatesResult(url, currentTimeOpt, remoteTimeOpt))
  override def downloadLength(url: String, totalLength: Long, alreadyDownloaded: Long, watching: Boolean): Unit = delegate.foreach(_.downloadLength(url, totalLength, alreadyDownloaded, watching))
  override def gettingLength(url: String): Unit = delegate.foreach(_.gettingLength(url))
  override def gettingLengthResult(url: String, length: Option[Long]): Unit = delegate.foreach(_.gettingLengthResult(url, length))
  override def removedCorruptFile(url: String, reason: Option[String]): Unit = delegate.foreach(_.removedCorruptFile(url, reason))
  /**
   * init and stop forward as well, so a wrapped delegate still gets its lifecycle calls.
   */
  override def init(sizeHint: Option[Int]): Unit = delegate.foreach(_.init(sizeHint))
  override def stop(): Unit = delegate.foreach(_.stop())
}
