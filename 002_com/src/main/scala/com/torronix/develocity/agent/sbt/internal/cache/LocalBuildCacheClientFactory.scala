/*
 * Turns a local build cache configuration into a directory-backed cache service, or None when the
 * cache is inactive. create wires one executor factory, a file lock manager and a
 * modification-time access journal into a persistent directory cache. cleanupStrategy supplies
 * either a no-op or a least-recently-used cleanup that reads that same journal. The lock manager
 * names its owner through ProcessMetaData and handles contention over LoopbackAddresses.
 */
package com.torronix.develocity.agent.sbt.internal.cache

import java.io.File
import java.net.InetAddress
import java.time.{Duration, Instant}
import java.util.concurrent.TimeUnit
import java.{lang, util}

import com.torronix.develocity.agent.sbt.internal.buildcache.cache2.{LocalBuildCacheCleanupConfiguration, LocalBuildCacheConfiguration}
import org.gradle.cache.{CacheCleanupStrategy, CleanupAction, CleanupFrequency, DefaultCacheCleanupStrategy, FileLockManager, PersistentCache}
import org.gradle.cache.internal.{DefaultFileLockManager, DefaultPersistentDirectoryCache, LeastRecentlyUsedCacheCleanup, ProcessMetaDataProvider, SingleDepthFilesFinder}
import org.gradle.cache.internal.filelock.DefaultLockOptions
import org.gradle.cache.internal.locklistener.{DefaultFileLockContentionHandler, InetAddressProvider}
import org.gradle.caching.local.internal.{DirectoryBuildCacheService, LocalBuildCacheService}
import org.gradle.internal.concurrent.DefaultExecutorFactory
import org.gradle.internal.file.FileAccessTimeJournal
import org.gradle.internal.file.impl.SingleDepthFileAccessTracker
import org.gradle.internal.file.nio.ModificationTimeFileAccessTimeJournal
import org.gradle.internal.operations.BuildOperationRunner
import org.gradle.internal.time.TimestampSuppliers

/**
 * The local build cache: a directory of entries, locked while in use, whose entries not used within
 * the retention are removed at most once per cleanup interval.
 */
object LocalBuildCacheClientFactory {

  /**
   * Returns None before anything is created when the cache is inactive. The tracker and the
   * cleanup share one journal, so the access times the tracker records are the ones the retention
   * check compares against.
   */
  def create(configuration: LocalBuildCacheConfiguration, operationsRunner: BuildOperationRunner): Option[LocalBuildCacheService] = {
    if (!configuration.active) return None

    val directory = configuration.directory
    val factory = new DefaultExecutorFactory
    val manager = new DefaultFileLockManager(ProcessMetaData, new DefaultFileLockContentionHandler(factory, LoopbackAddresses))
    val journal = new ModificationTimeFileAccessTimeJournal
    // Depth 1: accesses are recorded for the entries directly inside the cache directory, the same
    // level the cleanup's finder scans.
    val tracker = new SingleDepthFileAccessTracker(journal, directory, 1)
    val strategy = cleanupStrategy(configuration.cleanupConfiguration, journal)
    // Locking is on demand, the initializer does nothing and the properties map is empty.
    val cache = new DefaultPersistentDirectoryCache(directory, "Build cache", new util.HashMap[String, lang.Integer], DefaultLockOptions.mode(FileLockManager.LockMode.OnDemand), (_: PersistentCache) => {}, strategy, manager, factory, operationsRunner)

    Some(new DirectoryBuildCacheService(cache.open, tracker, ".failed"))
  }

  private def cleanupStrategy(configuration: LocalBuildCacheCleanupConfiguration, fileAccessTimeJournal: FileAccessTimeJournal): CacheCleanupStrategy = {
    if (!configuration.enabled) {
      return DefaultCacheCleanupStrategy.from(CleanupAction.NO_OP)
    }

    // Depth 1: only files directly in the cache directory are candidates for removal.
    val finder = new SingleDepthFilesFinder(1)
    // Seconds instead of milliseconds, so retention periods longer than about 24 days do not overflow an Int
    val supplier = TimestampSuppliers.inThePast(configuration.retentionPeriod.getSeconds.toInt, TimeUnit.SECONDS)
    val cleanup = new LeastRecentlyUsedCacheCleanup(finder, fileAccessTimeJournal, supplier)

    // Cleanup runs when it never ran before (null instant) or when at least cleanupInterval has
    // passed since the last run. With a one-day interval, a last run 25 hours ago triggers cleanup
    // and one 23 hours ago does not.
    val frequency: CleanupFrequency = (instant: Instant) => if (instant != null) Duration.between(instant, Instant.now).compareTo(configuration.cleanupInterval) >= 0 else true

    DefaultCacheCleanupStrategy.from(cleanup, () => frequency)
  }

  /** This JVM, as the lock files name their owner. */
  private object ProcessMetaData extends ProcessMetaDataProvider {
    override def getProcessIdentifier: String = ProcessHandle.current().pid().toString
    override def getProcessDisplayName: String = "sbt"
  }

  /** Lock contention is handled among the processes of this machine only. */
  private object LoopbackAddresses extends InetAddressProvider {
    override def getWildcardBindingAddress: InetAddress = InetAddress.getLoopbackAddress
    override def getCommunicationAddresses: lang.Iterable[InetAddress] = util.Collections.singletonList(InetAddress.getLoopbackAddress)
  }
}
