/*
 * Adds a build cache to sbt. Settings expose the cache client, a hash function and the cache-key
 * tasks, and the helper methods wrap a task so that its JSON-serialised result and named output
 * files are loaded from the cache or stored to it. The client is built from the active plugin
 * context and combines optional local and remote caches. When neither cache exists, or the context
 * is not active, the client is None and the wrappers just run the task. The snapshot helpers share
 * one file hasher and one weak path interner with the entry packer.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import java.io.File
import java.time.Duration
import java.util.Collections
import java.util.Collections.emptyMap

import com.torronix.develocity.agent.sbt.DevelocityPlugin.autoImport.develocityBuildCacheClient
import com.torronix.develocity.agent.sbt.api.experimental.hash.{HashableInputTask, HashableTask}
import com.torronix.develocity.agent.sbt.internal.{ActivePluginContext, ContextAccess}
import com.torronix.develocity.agent.sbt.internal.buildcache.config.BuildCacheConfigurations
import com.torronix.develocity.agent.sbt.internal.buildcache.tasks.CachedTasks
import com.torronix.develocity.agent.sbt.internal.listeners.CleanScopesTracker
import com.torronix.develocity.agent.sbt.internal.dep.com.google.common.collect.{Interner, Interners}
import com.torronix.develocity.agent.sbt.internal.dep.com.google.common.hash.{HashFunction, Hashing}
import com.torronix.develocity.agent.sbt.internal.util.Throwables
import org.gradle.caching.internal.controller.BuildCacheOperationException
import org.gradle.caching.internal.controller.service.BuildCacheServicesConfiguration
import org.gradle.caching.internal.origin.OriginMetadataFactory
import org.gradle.caching.internal.packaging.impl.{GZipBuildCacheEntryPacker, TarBuildCacheEntryPacker}
import org.gradle.internal.file.impl.DefaultFileMetadata
import org.gradle.internal.file.{FileMetadata, FileType, ThreadLocalBufferProvider}
import org.gradle.internal.file.nio.NioFileMetadataAccessor
import org.gradle.internal.hash.{DefaultFileHasher, DefaultStreamHasher}
import org.gradle.internal.operations._
import org.gradle.internal.snapshot._
import org.gradle.internal.snapshot.impl.DirectorySnapshotterStatistics.Collector
import org.gradle.internal.snapshot.impl.DirectorySnapshotter
import org.gradle.internal.time.Time.clock
import org.gradle.caching.BuildCacheKey
import org.gradle.caching.internal.controller.BuildCacheController
import org.gradle.caching.internal.controller.DefaultBuildCacheController
import sbt.Keys._
import sbt._
import sjsonnew.JsonFormat
import sjsonnew.support.scalajson.unsafe.{CompactPrinter, Converter, Parser}

import scala.collection.compat._
import scala.jdk.CollectionConverters._

object BuildCache {

  val develocityHashFunction: SettingKey[HashFunction] = settingKey[HashFunction]("Stores the hash function used by the build cache.")
  val develocityTaskCacheKeyComponents: TaskKey[Seq[HashableTask[_]]] = taskKey[Seq[HashableTask[_]]]("The components of the cache key for a given task.")
  val develocityTaskCacheKey: TaskKey[BuildCacheKey] = taskKey[BuildCacheKey]("The key to use for caching tasks")
  val develocityInputTaskCacheKeyComponents: TaskKey[Seq[HashableInputTask[_]]] = taskKey[Seq[HashableInputTask[_]]]("The components of the cache key for a given input task.")
  /**
   * The tuple holds the cache key together with the raw user input, so that the wrapped input task
   * can run again on exactly the input that produced the key.
   */
  val develocityInputTaskCacheKey: InputKey[(BuildCacheKey, String)] = inputKey[(BuildCacheKey, String)]("The key to use for caching input tasks, and the user input.")
  val develocityCacheRequireClean: TaskKey[Boolean] = taskKey[Boolean]("Whether the build cache requires a clean build.")

  val settings: Seq[Setting[_]] = CachedTasks.settings

  /**
   * These objects are shared by every snapshot and by the entry packer, so equal paths intern to
   * one string and hashing uses one stream hasher.
   */
  private val streamHasher: DefaultStreamHasher = new DefaultStreamHasher()
  private val fileHasher: DefaultFileHasher = new DefaultFileHasher(streamHasher)
  /**
   * A weak interner removes duplicate equal path strings but still lets unused ones be
   * garbage-collected.
   */
  private val pathInterner: Interner[String] = Interners.newWeakInterner[String]()
  private val metadataAccessor = new NioFileMetadataAccessor

  def buildSettings(contextAccess: ContextAccess): Seq[Setting[_]] = Seq(
    develocityCacheRequireClean := contextAccess.context.configuration.buildCache.requireClean(),
    develocityBuildCacheClient := {
      // Only an active plugin context gets a controller; any other context leaves the client as
      // None, which the wrappers treat as caching being off.
      contextAccess.context match {
        case context: ActivePluginContext => createController(context, BuildCacheLoggers.fromSbt(streams.value.log))
        case _ => None
      }
    },
    develocityHashFunction := Hashing.murmur3_128(),
  ) ++ CachedTasks.buildSettings

  /**
   * Reports the cache configuration to the logger before building anything. Returns None when
   * neither a local nor a remote cache could be created.
   */
  private def createController(context: ActivePluginContext, logger: BuildCacheLogger): Option[BuildCacheController] = {
    val cacheConfiguration = BuildCacheConfigurations.create(context)
    cacheConfiguration.report(logger)

    // The runner gets a no-op execution listener, so build operations run here are not reported to
    // any other listener.
    val runner = new DefaultBuildOperationRunner(
      CurrentBuildOperationRef.instance(),
      clock(),
      new DefaultBuildOperationIdFactory(),
      () => DefaultBuildOperationRunner.BuildOperationExecutionListener.NO_OP)
    val local = LocalBuildCacheFactory.create(cacheConfiguration.local, runner)
    val remote = RemoteBuildCacheFactory.create(cacheConfiguration.remote, logger)

    (local, remote) match {
      case (None, None) =>
        logger.debug("Build caches are not configured or enabled")
        None
      case _ =>
        // orNull passes an absent cache as null. Each cache keeps its own push flag from the
        // configuration.
        val serviceConfiguration = new BuildCacheServicesConfiguration(
          ":",
          local.orNull,
          cacheConfiguration.local.push,
          remote.orNull,
          cacheConfiguration.remote.push
        )

        val emitter = new DefaultBuildOperationProgressEventEmitter(
          clock(),
          CurrentBuildOperationRef.instance(),
        ProgressEventListener
        )

        // Temporary files for packing and unpacking entries are created under the plugin work
        // directory.
        val tmpDir = context.paths.workDir.toFile / "tmp-build-cache"
        val buildCacheController = new DefaultBuildCacheController(
          serviceConfiguration,
          runner,
          emitter,
            new DirectoryTemporaryFileFactory(tmpDir),
          true,
          false,
          new GZipBuildCacheEntryPacker(new TarBuildCacheEntryPacker(TarFileSystemSupport, FilePermissions, streamHasher, pathInterner, new ThreadLocalBufferProvider(64 * 1024))),
          new OriginMetadataFactory(context.buildInvocationId, _ => ()),
          pathInterner
        )
        // Errors from cache operations go through this handler. A build-cache operation exception
        // logs only its message; any other Exception logs a message naming the operation. The
        // stack trace is logged in both cases.
        Some(new ErrorHandlingBuildCacheController(buildCacheController, (op, e) => {
          e match {
            case oe: BuildCacheOperationException => logger.error(oe.getMessage)
            case e: Exception => logger.error(s"Unexpected exception while build cache ${op.toString} operation: ${e.getMessage}")
          }
          logger.error(Throwables.stackTrace(e))
        }))
    }
  }

  lazy val cachedSettings: Seq[Setting[_]] = CachedTasks.cachedSettings

  /**
   * Runs op only when a client exists and is enabled; otherwise it returns a task that does
   * nothing and yields unit.
   */
  def withController(op: BuildCacheController => Def.Initialize[Task[Unit]]): Def.Initialize[Task[Unit]] = {
    withControllerOrElse(op, orElse = () => Def.task(()))
  }

  def withControllerOrElse[T](op: BuildCacheController => Def.Initialize[Task[T]], orElse: () => Def.Initialize[Task[T]]): Def.Initialize[Task[T]] = {
    // A dynamic task is needed because which task runs depends on the client value, which is only
    // known when the task executes.
    Def.taskDyn {
      develocityBuildCacheClient.value match {
        case Some(controller) if controller.isEnabled => op(controller)
        case _ => orElse()
      }
    }
  }

  // Loads the result for the cache key from the build cache; on a miss runs `orElse` and stores its result.
  def cached[T: JsonFormat](
      cacheKey: Def.Initialize[Task[BuildCacheKey]],
      orElse: Def.Initialize[Task[T]],
      duration: => Duration,
      cacheIf: T => Boolean = (_: T) => true,
      additionalOutputFiles: OutputFiles,
      onCacheLoad: ResultCaching.Entry => Unit = (_: ResultCaching.Entry) => ()
  ): Def.Initialize[Task[T]] = {
    // A missing or disabled client returns orElse unchanged, so the cache key is never computed.
    Def.taskDyn {
      val cacheClient = develocityBuildCacheClient.value
      val logger = BuildCacheLoggers.fromSbt(streams.value.log)
      cacheClient match {
        case Some(client) if client.isEnabled =>
          Def.taskDyn {
            val key = cacheKey.value
            // Each attempt gets a fresh temporary directory for the loaded entry.
            val tmp = IO.createTemporaryDirectory
            val entry = ResultCaching.Entry.create(tmp, additionalOutputFiles.names)
            logger.debug(s"Attempting to load cached result with key ${key.getHashCode}")
            // The andFinally on this dynamic task deletes the temporary directory after a hit, a
            // miss or a failure.
            Def.taskDyn {
              // load fills the entry's files inside the temporary directory; a present result
              // means a cache hit.
              if (client.load(key, entry.entity).isPresent) {
                logger.debug(s"Found cached result with key ${key.getHashCode}")
                // If the stored JSON cannot be parsed or converted, the task falls back to running
                // orElse. That fallback result is not stored again.
                Parser.parseFromFile(entry.executionResult)
                  .flatMap(js => Converter.fromJson[T](js))
                  .fold(
                    error => {
                      logger.warn(s"Failed to parse cached result for key ${key.getHashCode}")
                      logger.warn(error.getMessage)
                      orElse
                    },
                    value => {
                      logger.debug(s"Successfully parsed cached result for key ${key.getHashCode}")
                      // onCacheLoad runs inside the returned task, so any restoring of output
                      // files happens at execution time and not while the task graph is being
                      // built.
                      Def.task {
                        onCacheLoad(entry)
                        value
                      }
                    }
                  )
              } else {
                logger.debug(s"No cached result found for key ${key.getHashCode}")
                // The nesting makes orElse finish before the output files and crossTarget are
                // read, so the stored outputs are the ones the task just produced.
                Def.taskDyn {
                  val result = orElse.value
                  Def.taskDyn {
                    val outputs = additionalOutputFiles.files.value
                    val target = crossTarget.value
                    val isClean = CleanScopesTracker.develocityIsClean.?.value
                    val requireClean = develocityCacheRequireClean.value
                    // For example, isClean Some(false) with requireClean true skips storing.
                    // Some(true) never skips, and requireClean false never skips for this reason.
                    val skipUnclean = !isClean.getOrElse(false) && requireClean
                    // isClean is None when the clean-scope tracker setting is not defined in this
                    // scope, so storing is skipped.
                    if (isClean.isEmpty) {
                      logger.debug(s"Skip result caching for key ${key.getHashCode} because build cache is not fully configured.")
                      logger.debug("Please refer to the documentation for more information: https://docs.example/help/sbt-plugin-build-cache-configuration")
                    } else if (skipUnclean) {
                      logger.debug(s"Skip result caching for key ${key.getHashCode} (requireClean = $requireClean, isClean = $isClean).")
                    } else if (!cacheIf(result)) {
                      logger.debug(s"Skip result caching for key ${key.getHashCode} because the caching condition was not met.")
                    } else {
                      logger.debug(s"Caching result for key ${key.getHashCode}")
                      // The serialised result is written to execution-result.json in the result
                      // directory under crossTarget.
                      val resultDirectory = CacheDirectories.resultDirectory(target)
                      val executionResult = resultDirectory / "execution-result.json"
                      Converter.toJson(result).foreach(json => IO.write(executionResult, CompactPrinter(json)))
                      // Output files are keyed by their declared names, matching the names that
                      // Entry.create uses when loading.
                      val storedEntry = new ResultCaching.Entry(executionResult, outputs.map(o => o.name -> o.file).toMap)
                      client.store(key, storedEntry.entity, storedEntry.snapshots.asJava, duration)
                      logger.debug(s"Cached result for key ${key.getHashCode}")
                    }
                    // The freshly computed result is returned whether or not it was stored.
                    Def.task(result)
                  }
                }
              }
            }.andFinally(IO.delete(tmp))
          }
        case _ => orElse
      }
    }
  }

  /**
   * Wraps an input task with the same load-or-run-and-store behaviour as cached.
   */
  def cachedInputTask[T: JsonFormat](
      cacheKey: InputKey[(BuildCacheKey, String)],
      orElse: Def.Initialize[InputTask[T]],
      duration: => Duration,
      cacheIf: T => Boolean = (_: T) => true,
      additionalOutputFiles: OutputFiles,
      onCacheLoad: Def.Initialize[Task[ResultCaching.Entry => Unit]] = Def.task((_: ResultCaching.Entry) => ())
  ): Def.Initialize[InputTask[T]] = {
    // onCacheLoad is a task, so the load handler can depend on other task values; it is resolved
    // before delegating.
    Def.inputTaskDyn {
      val loadHandler = onCacheLoad.value
      // The user input is parsed once by the key task and then passed to orElse.toTask, so the
      // task runs on the same input that was hashed into the key.
      val (key, input) = cacheKey.evaluated
      cached(Def.task(key), orElse.toTask(input), duration, cacheIf, additionalOutputFiles, loadHandler)
    }
  }

  /**
   * Keys are kept as given, and each file is snapshotted on its own.
   */
  def snapshotFiles(files: Map[String, File]): Map[String, FileSystemSnapshot] = {
    files.map {
      case (absolutePath, file) =>
        absolutePath -> snapshotFile(file)
    }
  }

  /**
   * The file is stat-ed once, and its type chooses the snapshot kind. A regular file records its
   * content hash, modification time and length. A directory is walked recursively by
   * DirectorySnapshotter with no exclusion patterns. A missing path records only its path and
   * access type.
   */
  def snapshotFile(file: File): FileSystemLocationSnapshot = {
    val metadata = metadataAccessor.stat(file)

    metadata.getType match {
      case FileType.RegularFile =>
        new RegularFileSnapshot(
          pathInterner.intern(file.getAbsolutePath),
          pathInterner.intern(file.getName),
          fileHasher.hash(file),
          DefaultFileMetadata.file(metadata.getLastModified, metadata.getLength, FileMetadata.AccessType.DIRECT)
        )
      case FileType.Directory =>
        new DirectorySnapshotter(fileHasher, pathInterner, Collections.emptyList(), new Collector)
          .snapshot(file.getAbsolutePath, null, emptyMap(), (_: FileSystemLocationSnapshot) => ())
      case FileType.Missing =>
        new MissingFileSnapshot(
          pathInterner.intern(file.getAbsolutePath),
          metadata.getAccessType
        )
    }
  }

  /**
   * Only an existing regular file with at least one byte returns true; directories, missing paths
   * and empty files return false.
   */
  def isNonEmptyFile(file: File): Boolean = file.isFile && file.length > 0L

}
