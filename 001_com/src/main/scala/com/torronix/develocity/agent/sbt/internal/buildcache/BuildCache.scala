/*
 * Wires a build cache into sbt and lets tasks load their results from it or store them in it. The
 * build settings put an optional BuildCacheController in the plugin's client setting, built from
 * the configured local and remote caches. `cached` and `cachedInput` read that controller to wrap
 * a task. On a hit they return the result parsed from JSON. On a miss they run the fallback and
 * may store its result as JSON. The hasher, interner and metadata accessor are created once per
 * object and shared by the snapshot helpers that describe the files passed to `store`.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import sbt._
import sbt.Def.{Initialize, Setting}
import sbt.Keys.streams

import java.io.{File, IOException}
import java.time.{Duration, Instant}
import java.util.concurrent.TimeUnit
import java.{lang, util}

import com.torronix.develocity.agent.sbt.DevelocityPlugin
import com.torronix.develocity.agent.sbt.api.configuration.LocalBuildCache
import com.torronix.develocity.agent.sbt.internal.buildcache.compilecache.CompilationCache
import com.torronix.develocity.agent.sbt.internal.dep.com.google.common.collect.{Interner, Interners}
import com.torronix.develocity.agent.sbt.internal.dep.com.google.common.hash.{HashFunction, Hashing}
import com.torronix.develocity.agent.sbt.internal.listeners.CleanScopesTracker
import com.torronix.develocity.agent.sbt.internal.cache.LocalBuildCacheClientFactory
import com.torronix.develocity.agent.sbt.internal.cache.configuration.BuildCacheFactory
import com.torronix.develocity.agent.sbt.internal.{ContextAccess, SbtContext}
import org.gradle.cache.{CacheCleanupStrategy, CleanupAction, CleanupFrequency, DefaultCacheCleanupStrategy, FileLockManager, PersistentCache}
import org.gradle.cache.internal._
import org.gradle.cache.internal.filelock.DefaultLockOptions
import org.gradle.cache.internal.locklistener.DefaultFileLockContentionHandler
import org.gradle.caching.internal.controller.service.BuildCacheServicesConfiguration
import org.gradle.caching.internal.controller.{BuildCacheController, DefaultBuildCacheController, NoOpBuildCacheController}
import org.gradle.caching.internal.origin.OriginMetadataFactory
import org.gradle.caching.internal.packaging.impl.{GZipBuildCacheEntryPacker, TarBuildCacheEntryPacker}
import org.gradle.caching.local.internal.DirectoryBuildCacheService
import org.gradle.internal.concurrent.DefaultExecutorFactory
import org.gradle.internal.file._
import org.gradle.internal.file.impl.{DefaultFileMetadata, SingleDepthFileAccessTracker}
import org.gradle.internal.file.nio.{ModificationTimeFileAccessTimeJournal, NioFileMetadataAccessor}
import org.gradle.internal.hash.{DefaultFileHasher, DefaultStreamHasher}
import org.gradle.internal.operations.{BuildOperationRunner, CurrentBuildOperationRef, DefaultBuildOperationIdFactory, DefaultBuildOperationProgressEventEmitter, DefaultBuildOperationRunner}
import org.gradle.internal.snapshot.impl.{DirectorySnapshotter, DirectorySnapshotterStatistics}
import org.gradle.internal.snapshot.{FileSystemLocationSnapshot, FileSystemSnapshot, RegularFileSnapshot}
import org.gradle.internal.time.TimestampSuppliers
import sjsonnew.JsonFormat
import sjsonnew.support.scalajson.unsafe.{CompactPrinter, Converter, Parser}

import scala.jdk.CollectionConverters._

object BuildCache {

  /**
   * Public accessors for the private keys and settings declared further down.
   */
  def getHashFunction: SettingKey[HashFunction] = hashFunction
  def getCacheKeyTask: TaskKey[CacheKey] = cacheKeyTask
  def getCacheKeyInputTask: InputKey[(CacheKey, String)] = cacheKeyInputTask
  def getRequireCleanTask: TaskKey[Boolean] = requireCleanTask
  def getDefaultSettings: Seq[Setting[_]] = defaultSettings

  /**
   * These are defs, so the private helper vals are read when called rather than copied when the
   * object is initialised.
   */
  private def getStreamHasher = streamHasher
  private def getFileHasher = fileHasher
  private def getInterner = interner
  private def getMetadataAccessor = metadataAccessor

  /**
   * Lazy, so CompilationCache's project settings are built only on the first call to
   * getCachedSettings.
   */
  private lazy val cachedSettings: Seq[Setting[_]] = CompilationCache.getProjectSettings

  private val hashFunction = SettingKey[HashFunction]("develocityHashFunction", "Stores the hash function used by the build cache.")
  private val cacheKeyTask = TaskKey[CacheKey]("develocityTaskCacheKey", "The key to use for caching tasks")
  private val cacheKeyInputTask = InputKey[(CacheKey, String)]("develocityInputTaskCacheKey", "The key to use for caching input tasks, and the user input.")
  private val requireCleanTask = TaskKey[Boolean]("develocityCacheRequireClean", "Whether the build cache requires a clean build.")

  private val defaultSettings: Seq[Setting[_]] = CompilationCache.getGlobalSettings

  /**
   * With no SbtContext, requireClean becomes false and the client setting becomes None, which
   * turns every cached wrapper into its fallback. The hash function is fixed to 128-bit Murmur3.
   */
  def buildSettings(contextAccess: ContextAccess): Seq[Setting[_]] = Seq(
    requireCleanTask := contextAccess.context.exists(requireClean),
    DevelocityPlugin.autoImport.develocityBuildCacheClient := createController(contextAccess, BuildLogger.logger(streams.value.log)),
    hashFunction := Hashing.murmur3_128()
  ) ++ CompilationCache.getBuildSettings

  /**
   * Maps over the optional context, so a controller is built only when a context exists.
   */
  private def createController(contextAccess: ContextAccess, logger: BuildLogger): Option[BuildCacheController] =
    contextAccess.context.map(createController(logger, _))

  /**
   * The file hasher wraps this same stream hasher, so content hashing works the same way for
   * packing and for snapshots.
   */
  private val streamHasher = new DefaultStreamHasher
  private val fileHasher = new DefaultFileHasher(streamHasher)
  /**
   * A weak interner deduplicates repeated path and name strings in snapshots without holding them
   * in memory once they are unused.
   */
  private val interner: Interner[String] = Interners.newWeakInterner[String]
  private val metadataAccessor: NioFileMetadataAccessor = new NioFileMetadataAccessor

  def getCachedSettings: Seq[Setting[_]] = cachedSettings

  def whenBuildCacheEnabled(op: BuildCacheController => Def.Initialize[Task[Unit]]): Def.Initialize[Task[Unit]] =
    whenBuildCacheEnabledOr(op, Def.task(()))

  /**
   * This runs as a dynamic task, so the branch is picked at run time. A controller that exists but
   * reports isEnabled false also falls through to orElse.
   */
  def whenBuildCacheEnabledOr[T](op: BuildCacheController => Def.Initialize[Task[T]], orElse: => Def.Initialize[Task[T]]): Def.Initialize[Task[T]] =
    Def.taskDyn {
      DevelocityPlugin.autoImport.develocityBuildCacheClient.value match {
        case Some(controller) if controller.isEnabled =>
          op(controller)
        case _ => orElse
      }
    }

  /**
   * Caches a task result.
   */
  def cached[T: JsonFormat](cacheKey: Initialize[Task[CacheKey]], orElse: Initialize[Task[T]], duration: => Duration, cacheIf: T => Boolean): Initialize[Task[T]] = Def.taskDyn {
    // The client and logger are read in the outer dynamic task, so the key task is evaluated only
    // on the enabled branch below.
    val client = DevelocityPlugin.autoImport.develocityBuildCacheClient.value
    val logger = BuildLogger.logger(streams.value.log)
    client match {
      case Some(c) if c.isEnabled => Def.taskDyn {
        val key = cacheKey.value
        // The temporary file is the target `load` writes into, mapped under the entry name
        // result.json.
        IO.withTemporaryFile("cached-result", ".json") { cachedResult =>
          val entity = new EntityImpl(key.toString, key.toString, Map("result.json" -> cachedResult))
          logger.log(s"Attempting to load cached result with key ${key.getHashCode}")
          // A present Optional means a hit, and the payload has been unpacked into cachedResult.
          if (c.load(key, entity).isPresent) {
            logger.log(s"Found cached result with key ${key.getHashCode}")
            // A JSON read or conversion error does not fail the task; it logs a warning and runs
            // orElse instead.
            Parser.parseFromFile(cachedResult).flatMap(js => Converter.fromJson[T](js)).fold(
              error => {
                logger.warn(s"Failed to parse cached result for key ${key.getHashCode}")
                logger.warn(error.getMessage)
                orElse
              },
              result => {
                logger.log(s"Successfully parsed cached result for key ${key.getHashCode}")
                Def.task(result)
              }
            )
          } else {
            logger.log(s"No cached result found for key ${key.getHashCode}")
            // On a miss, orElse always runs. The checks below only decide whether its result is
            // also stored.
            Def.task {
              // With `.?` this is None when the clean-tracking setting is not defined at all.
              val isClean = CleanScopesTracker.develocityIsClean.?.value
              val requireClean = requireCleanTask.value
              val result = orElse.value
              // The conditions are checked in order. With isClean None nothing is stored. With
              // isClean Some(false) and requireClean true nothing is stored. For example,
              // Some(false) with requireClean false goes on to the cacheIf check.
              if (isClean.isEmpty) {
                logger.log(s"Skip result caching for key ${key.getHashCode} because build cache is not fully configured.")
                logger.log("Please refer to the documentation for more information: " + "https://docs.example/help/sbt-plugin-build-cache-configuration")
              } else if (!isClean.getOrElse(false) && requireClean) {
                logger.log(s"Skip result caching for key ${key.getHashCode} (requireClean = $requireClean, isClean = $isClean).")
              } else if (!cacheIf(result)) {
                logger.log(s"Skip result caching for key ${key.getHashCode} because the caching condition was not met.")
              } else {
                logger.log(s"Caching result for key ${key.getHashCode}")
                IO.withTemporaryFile("execution-result", ".json") { executionResult =>
                  // Converter.toJson gives a Try, so a conversion failure skips the store without
                  // an error.
                  Converter.toJson[T](result).foreach { json =>
                    IO.write(executionResult, CompactPrinter(json))
                    // The entry is stored under the same entity, but its snapshot points at the
                    // freshly written execution-result file.
                    c.store(key, entity, snapshotFiles(Map("result.json" -> executionResult)).asJava, duration)
                    logger.log(s"Cached result for key ${key.getHashCode}")
                  }
                }
              }
              // The computed result is returned whether or not it was stored.
              result
            }
          }
        }
      }
      // No controller, or one that is disabled: run the task without caching.
      case _ => orElse
    }
  }

  /**
   * Caches the result of an input task, keyed by the cache key and the user input parsed by `cacheKey`.
   */
  def cachedInput[T: JsonFormat](cacheKey: InputKey[(CacheKey, String)], orElse: Initialize[InputTask[T]], duration: => Duration, cacheIf: T => Boolean): Initialize[InputTask[T]] =
    // `evaluated` parses the user input into a key and the raw string. That string is fed again to
    // orElse through toTask, so both parsers see the same text.
    Def.inputTaskDyn {
      val (key, value) = cacheKey.evaluated
      cached(Def.task(key), orElse.toTask(value), duration, cacheIf)
    }

  /**
   * Each named file is snapshotted on its own, and the names are kept as map keys.
   */
  def snapshotFiles(files: Map[String, File]): Map[String, FileSystemSnapshot] =
    files.map { case (s, file) =>
      s -> snapshotFile(file)
    }

  /**
   * The stat result picks the kind of snapshot. A regular file records its interned path and name,
   * content hash, modification time and length. A directory is walked recursively with no
   * exclusions and no filter, and per-entry callbacks are ignored. A missing path raises an
   * IOException.
   */
  def snapshotFile(file: File): FileSystemLocationSnapshot = {
    val metadata = getMetadataAccessor.stat(file);

    metadata.getType match {
      case FileType.RegularFile =>
        new RegularFileSnapshot(
          getInterner.intern(file.getAbsolutePath),
          getInterner.intern(file.getName),
          getFileHasher.hash(file),
          DefaultFileMetadata.file(metadata.getLastModified, metadata.getLength, FileMetadata.AccessType.DIRECT)
        );
      case FileType.Directory =>
        new DirectorySnapshotter(getFileHasher, getInterner, util.Collections.emptyList[String](), new DirectorySnapshotterStatistics.Collector).snapshot(file.getAbsolutePath, null, util.Collections.emptyMap(), (_: FileSystemLocationSnapshot) => ())
      case FileType.Missing =>
        throw new IOException(s"File $file does not exist.")
    }
  }

  /**
   * The remote service is built only when remote caching is enabled, and the factory itself may
   * still return None.
   */
  private def remoteService(context: SbtContext, logger: BuildLogger): Option[RemoteBuildCacheService] =
    if (!context.dvConfig.buildCache.remote.enabled) None
    else BuildCacheClientFactory.create(context, logger)

  private def requireClean(x: SbtContext) = x.dvConfig.buildCache.requireClean

  /**
   * Builds one controller from the local and remote services. When neither exists it returns the
   * no-op controller, so callers still get something that works.
   */
  private def createController(logger: BuildLogger, context: SbtContext): BuildCacheController = {
    // The runner's execution listener is a no-op, so build operations run without outside
    // listeners.
    val runner = new DefaultBuildOperationRunner(
      CurrentBuildOperationRef.instance,
      TimeSources.SystemTimeSupplier.instance,
      new DefaultBuildOperationIdFactory,
      () => DefaultBuildOperationRunner.BuildOperationExecutionListener.NO_OP)

    // the local cache of the build cache configuration (moved to 002 cache.LocalBuildCacheClientFactory)
    val local = LocalBuildCacheClientFactory.create(BuildCacheFactory.createConfiguration(context, context.getLogger).local, runner)
    val remote = remoteService(context, logger)

    if (local.isEmpty && remote.isEmpty) {
      logger.log("Build caches are not configured or enabled");
      return NoOpBuildCacheController.INSTANCE
    }

    val localPush = context.dvConfig.buildCache.local.storeEnabled
    val remotePush = context.dvConfig.buildCache.remote.storeEnabled

    // An absent cache is passed as null through orNull, paired with its own store flag from the
    // build cache settings.
    val configuration = new BuildCacheServicesConfiguration(":", local.orNull, localPush, remote.orNull, remotePush)

    val emitter = new DefaultBuildOperationProgressEventEmitter(TimeSources.SystemTimeSupplier.instance, CurrentBuildOperationRef.instance, NoopBuildOperationListener)

    // Entries are packed as tar and then gzip-compressed, with per-thread buffers of 64 * 1024 =
    // 65536 bytes.
    val packer = new GZipBuildCacheEntryPacker(new TarBuildCacheEntryPacker(RemoteAddress, FilePermissions, getStreamHasher, getInterner, new ThreadLocalBufferProvider(64 * 1024)))

    // Temporary files for packing and unpacking go under tmp-build-cache in the context's storage
    // directory.
    new DefaultBuildCacheController(configuration, runner, emitter, new TempDirectory(context.getStorageDirectory / "tmp-build-cache"), true, false, packer,
      new OriginMetadataFactory(context.getToolVersion, (_: util.Properties) => {}),
      getInterner)
  }
}
