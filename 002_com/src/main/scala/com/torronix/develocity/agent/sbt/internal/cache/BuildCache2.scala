/*
 * Builds and uses an sbt build cache. Per-project settings create a controller that combines an
 * optional local service and an optional remote service, a gzip-wrapped tar packer and a temporary
 * directory, then wrap it for monitoring and operation tracking and register it to be closed
 * later. `cached` and `cachedInput` turn a task into one that first tries to load a JSON result
 * plus named output files by key, and otherwise runs the fallback task and stores its result when
 * the clean and condition checks pass. A shared volatile error state leaves the remote service out
 * of controllers created after an error, until a re-enable task resets it.
 */
package com.torronix.develocity.agent.sbt.internal.cache

import java.io.File
import java.time.Duration
import java.util.Collections

import com.torronix.develocity.agent.sbt.api.experimental.hash.{HashableInputTask, HashableTask}
import com.torronix.develocity.agent.sbt.internal.cache.CacheResults.CacheLoadResult
import com.torronix.develocity.agent.sbt.internal.cache.tasks.CachedTasks
import com.torronix.develocity.agent.sbt.internal.config.DevelocitySettings
import com.google.common.collect.Interners
import com.google.common.hash.{HashFunction, Hashing}
import com.torronix.develocity.agent.sbt.internal.{ContextProvider, SbtPluginContext}
import com.torronix.develocity.agent.sbt.internal.cache.LogSupport.LogHelper
import com.torronix.develocity.agent.sbt.DevelocityPlugin
import org.gradle.caching.{BuildCacheKey, BuildCacheService}
import org.gradle.caching.internal.controller.service.BuildCacheServicesConfiguration
import org.gradle.caching.internal.controller.{BuildCacheController, DefaultBuildCacheController}
import org.gradle.caching.internal.origin.OriginMetadataFactory
import org.gradle.caching.internal.packaging.impl.{GZipBuildCacheEntryPacker, TarBuildCacheEntryPacker}
import org.gradle.caching.local.internal.LocalBuildCacheService
import org.gradle.internal.file.impl.DefaultFileMetadata
import org.gradle.internal.file.nio.NioFileMetadataAccessor
import org.gradle.internal.file.{FileMetadata, FileType, ThreadLocalBufferProvider}
import org.gradle.internal.hash.{DefaultFileHasher, DefaultStreamHasher}
import org.gradle.internal.operations.{CurrentBuildOperationRef, DefaultBuildOperationIdFactory, DefaultBuildOperationProgressEventEmitter, DefaultBuildOperationRunner}
import org.gradle.internal.snapshot._
import org.gradle.internal.snapshot.impl.{DirectorySnapshotter, DirectorySnapshotterStatistics}
import org.gradle.internal.time.Time
import com.torronix.develocity.agent.sbt.internal.listeners.{BuildCacheCloserListener, BuildCacheConfigured, CleanScopesTracker}

import sbt.Def.{Initialize, Setting}
import sbt.Keys._
import sbt._
import sjsonnew.JsonFormat
import sjsonnew.support.scalajson.unsafe.{CompactPrinter, Converter, Parser}

import scala.jdk.CollectionConverters._

/**
 * Hashers, the interner, the error state and the lazily built settings live on this object, so
 * every project that includes `buildSettings` shares them.
 */
object BuildCache2 {

  /** Stores the hash function used by the build cache. */
  private[cache] val hashFunctionKey = SettingKey[HashFunction]("develocityHashFunction", "Stores the hash function used by the build cache.")

  /** The components of the cache key for a given task. */
  private[sbt] val cacheKeyComponentsKey = TaskKey[Seq[HashableTask[_]]]("develocityTaskCacheKeyComponents", "The components of the cache key for a given task.")

  /** The key to use for caching tasks */
  private[sbt] val cacheKey = TaskKey[BuildCacheKey]("develocityTaskCacheKey", "The key to use for caching tasks")

  /** The components of the cache key for a given input task. */
  private[sbt] val inputCacheKeyComponentsKey = TaskKey[Seq[HashableInputTask[_]]]("develocityInputTaskCacheKeyComponents", "The components of the cache key for a given input task.")

  /** The key to use for caching input tasks, and the user input. */
  private[sbt] val inputCacheKey = InputKey[(BuildCacheKey, String)]("develocityInputTaskCacheKey", "The key to use for caching input tasks, and the user input.")

  /** Whether the build cache requires a clean build. */
  private[cache] val requireCleanKey = TaskKey[Boolean]("develocityCacheRequireClean", "Whether the build cache requires a clean build.")

  /** Include this setting (globally) to initialize build cache globals. */
  val globalSettings: Seq[Setting[_]] = (
    (Keys.progressReports += new Keys.TaskProgress(BuildCacheCloserListener)) :: Nil
  ) ++ CachedTasks.globalSettings

  /** Include this setting (in project) to initialize build cache classes and enable tasks caching. */
  def buildSettings(contextAccess: ContextProvider): Seq[Setting[_]] = Seq(
    requireCleanKey := contextAccess.context.getConfiguration.buildCache.requireClean,
    DevelocityPlugin.autoImport.develocityBuildCacheClient := {
      // The invocation id is passed on to `OriginMetadataFactory`, which records it as origin
      // metadata for stored entries.
      val buildInvocationId = DevelocityPlugin.autoImport.develocityBuildInvocationId.value
      // Only an `SbtPluginContext` yields a controller; any other context gives `None`, so every
      // cached task falls back to its plain task.
      contextAccess.context match {
        case context: SbtPluginContext => createController(buildInvocationId, context)
        case _ => None
      }
    },
    hashFunctionKey := Hashing.murmur3_128(),
    DevelocityPlugin.autoImport.develocityEnableRemoteCacheAfterError := Def.ifS(Def.task(cacheState != NoError))(Def.task {
      cacheState = NoError
      contextAccess.context.getPublishingLogger.info("Re-enabled the remote build cache after it was disabled due to errors.")
    })(Def.task(())).value
  ) ++ CachedTasks.buildSettings

  /**
   * Shared by the tar packer and by `snapshotFile`, so stored entries and snapshots are hashed the
   * same way.
   */
  private val streamHasher = new DefaultStreamHasher
  private val fileHasher = new DefaultFileHasher(streamHasher)
  /**
   * A weak interner deduplicates path and name strings without keeping them alive once nothing
   * else refers to them.
   */
  private val interner = Interners.newWeakInterner[String]()
  private val metadataAccessor = new NioFileMetadataAccessor

  /**
   * Volatile because tasks on different threads read it in `createController` and update it in
   * `disable` and `whenDisabledDueToError`.
   */
  @volatile private var cacheState: ErrorStatus = NoError

  private def createController(buildInvocationId: String, context: SbtPluginContext): Option[BuildCacheController] = {
    import context._
    val logger = context.getPublishingLogger
    val logHelper = LogHelper.wrap(logger)

    val configuration = com.torronix.develocity.agent.sbt.internal.cache.configuration.BuildCacheFactory.createConfiguration(context, logger)
    com.torronix.develocity.agent.sbt.internal.cache.configuration.BuildCacheFactory.logConfiguration(configuration, logHelper)

    // The resolved configuration is published on the message bus before either client is created.
    context.getMessageBus.publish(BuildCacheConfigured(configuration))

    val executionListener = new BuildCacheExecutionListener(context.getMessageBus)
    val runner = new DefaultBuildOperationRunner(
      CurrentBuildOperationRef.instance(),
      Time.clock(),
      new DefaultBuildOperationIdFactory,
      () => executionListener
    )

    val progressListener = new BuildCacheProgressListener(context.getMessageBus)

    // Each factory returns an `Option`. When both are empty, no controller is built and cached
    // tasks run their fallback.
    val local = LocalBuildCacheClientFactory.create(configuration.local, runner)
    val remote = BuildCacheClientFactory.create(Time.clock(), progressListener, configuration.remote, logHelper)

    if (local.isEmpty && remote.isEmpty) {
      None
    } else {
      // A missing local or remote service is passed as null. The remote one is also dropped
      // whenever `cacheState` is not `NoError`.
      val config = new BuildCacheServicesConfiguration(
        ":", // Gradle root project path
        local.orNull[LocalBuildCacheService],
        configuration.local.storeEnabled,
        remote.filter(_ => cacheState == NoError).orNull[BuildCacheService],
        configuration.remote.storeEnabled
      )

      val buildOperationRunner = runner
      val buildOperationProgressEventEmitter = new DefaultBuildOperationProgressEventEmitter(
        Time.clock(),
        CurrentBuildOperationRef.instance(),
        progressListener
      )
      // Entries are tar archives compressed with gzip. Each thread gets its own 64 KiB copy
      // buffer.
      val packer = new GZipBuildCacheEntryPacker(
        new TarBuildCacheEntryPacker(
          PathTypeAccess,
          PlatformFilePermissionAccess,
          streamHasher,
          interner,
          new ThreadLocalBufferProvider(64 * 1024)
        )
      )
      // The temporary directory sits under the plugin storage dir. The negated flag is true unless
      // the `remoteContinueOnError` setting resolves to true from system properties; its default
      // is false.
      val controller = new DefaultBuildCacheController(
        config,
        buildOperationRunner,
        buildOperationProgressEventEmitter,
        new TemporaryDirectory(paths.storageDir.toFile / "tmp-build-cache"),
        true,
        !DevelocitySettings.remoteContinueOnError.getOrDefault(sys.props, false),
        packer,
        new OriginMetadataFactory(buildInvocationId, _ => {}),
        interner
      )

      // The layers run from outside in: `wrapped` runs calls as build operations, `monitored` adds
      // error logging, and `controller` does the actual work. Callers only ever see `wrapped`.
      val monitored = new MonitoredBuildCacheController(context, controller, new BuildCacheErrorLogger(logger))
      val wrapped = new OperationWrappingCacheController(buildOperationRunner, monitored)

      // Registered so that the closer listener can close the client.
      BuildCacheCloserListener.registerClient(wrapped)

      Some(wrapped)
    }
  }

  // Initialized on demand.
  private var buildSettingsCache: Seq[Setting[_]] = _
  /**
   * Volatile, and written after `buildSettingsCache`, so a reader that sees `true` also sees the
   * filled cache.
   */
  @volatile private var settingsInitialized: Boolean = false

  /**
   * This is a fast path with no lock. The first caller goes through `initBuildSettings`, which
   * re-checks the flag under the lock so `CachedTasks.lazyBuildSettings` is evaluated once.
   */
  private[sbt] def getBuildSettings: Seq[Setting[_]] = if (!settingsInitialized) initBuildSettings() else buildSettingsCache

  private def initBuildSettings() = synchronized {
    if (!settingsInitialized) {
      buildSettingsCache = CachedTasks.lazyBuildSettings
      settingsInitialized = true
    }
    buildSettingsCache
  }

  /**
   * Same as `withControllerOrElse`, with a no-op task as the fallback.
   */
  private[cache] def withController(op: BuildCacheController => Initialize[Task[Unit]]): Initialize[Task[Unit]] = {
    withControllerOrElse(op, Def.task(()))
  }

  /**
   * The choice is made when the task runs. An absent controller, or one reporting `isEnabled ==
   * false`, selects `orElse`.
   */
  private[cache] def withControllerOrElse[T](op: BuildCacheController => Initialize[Task[T]], orElse: => Initialize[Task[T]]): Initialize[Task[T]] = Def.taskDyn {
    DevelocityPlugin.autoImport.develocityBuildCacheClient.value match {
      case Some(controller) if controller.isEnabled => op(controller)
      case _ => orElse
    }
  }

  /**
   * Load first, else compute and maybe store. The result is serialized with the implicit
   * `JsonFormat`, and the extra output files are restored or stored under their names.
   */
  def cached[T](cacheKey: Initialize[Task[BuildCacheKey]], orElse: Initialize[Task[T]], duration: => Duration = Duration.ZERO, cacheIf: T => Boolean = (_: T) => true, additionalOutputFiles: CacheKeyInputs = CacheKeyInputs.empty, onCacheLoad: CacheLoadResult => Unit = (_: CacheLoadResult) => ())
    (implicit evidence: JsonFormat[T]): Initialize[Task[T]] = Def.taskDyn {
    val client = DevelocityPlugin.autoImport.develocityBuildCacheClient.value
    val logger = LogHelper.wrap(streams.value.log)
    client match {
      case Some(controller) if controller.isEnabled =>
        Def.taskDyn {
          val key = cacheKey.value
          // Loaded entries are unpacked into a fresh temp dir. `andFinally` deletes it once the
          // load-or-compute task finishes.
          val tmp = IO.createTemporaryDirectory
          val loaded = CacheLoadResult.fromTemp(tmp, additionalOutputFiles.outputNames)
          logger.debug(s"Attempting to load cached result with key ${key.getHashCode}")
          Def.taskDyn {
            // `load` returns a present `Optional` only on a hit; the entry's result file and
            // outputs are then unpacked into `loaded`.
            if (controller.load(key, loaded.entity).isPresent) {
              logger.debug(s"Found cached result with key ${key.getHashCode}")
              // If parsing or decoding fails, the code warns and runs `orElse`. That result is
              // returned without being stored.
              Parser.parseFromFile(loaded.resultFile).flatMap(Converter.fromJson[T](_)).fold(
                error => {
                  logger.warn(s"Failed to parse cached result for key ${key.getHashCode}")
                  logger.warn(error.getMessage)
                  orElse
                },
                result => {
                  logger.debug(s"Successfully parsed cached result for key ${key.getHashCode}")
                  // `onCacheLoad` receives the unpacked files before the decoded result is
                  // returned.
                  Def.task { onCacheLoad(loaded); result }
                }
              )
            } else {
              logger.debug(s"No cached result found for key ${key.getHashCode}")
              Def.taskDyn {
                // The fallback runs first. The nested task reads output files and clean state only
                // after it has finished.
                val result = orElse.value
                Def.taskDyn {
                  val filesToStore = additionalOutputFiles.outputFiles.value
                  val target = crossTarget.value
                  val isClean = CleanScopesTracker.develocityIsClean.?.value
                  val requireClean = requireCleanKey.value
                  // For example, with `isClean = Some(false)` and `requireClean = true`, this is
                  // true and storing is skipped. `None` also makes it true, but the earlier
                  // `isEmpty` branch handles that case with its own message.
                  val skipUnclean = !isClean.getOrElse(false) && requireClean
                  if (isClean.isEmpty) {
                    logger.debug(s"Skip result caching for key ${key.getHashCode} because build cache is not fully configured.")
                    logger.debug(s"Please refer to the documentation for more information: https://docs.example/help/sbt-plugin-build-cache-configuration")
                  } else if (skipUnclean) {
                    logger.debug(s"Skip result caching for key ${key.getHashCode} (requireClean = $requireClean, isClean = $isClean).")
                  } else if (!cacheIf(result)) {
                    logger.debug(s"Skip result caching for key ${key.getHashCode} because the caching condition was not met.")
                  } else {
                    logger.debug(s"Caching result for key ${key.getHashCode}")
                    // The result JSON is written into the output directory under `crossTarget`,
                    // and only when conversion succeeds.
                    val outputFile = OutputFileHolder.outputDirectory(target)
                    val executionResult = outputFile / "execution-result.json"
                    Converter.toJson(result).foreach(json => IO.write(executionResult, CompactPrinter(json)))
                    // Output files are keyed by name; with duplicate names, `toMap` keeps the last
                    // one.
                    val loaded = new CacheLoadResult(executionResult, filesToStore.map(o => o.name -> o.file).toMap)
                    controller.store(key, loaded.entity, loaded.snapshots.asJava, duration)
                    logger.debug(s"Cached result for key ${key.getHashCode}")
                  }
                  Def.task(result)
                }
              }
            }
          }.andFinally(IO.delete(tmp))
        }
      // With no usable controller, the plain task is returned unchanged.
      case _ => orElse
    }
  }

  /**
   * The key's parser consumes the user input and returns the cache key plus the raw input string.
   * That string is replayed into `orElse` through `toTask(s)`, so the fallback sees the same
   * arguments.
   */
  def cachedInput[T](cacheKey: InputKey[(BuildCacheKey, String)], orElse: Initialize[InputTask[T]], duration: => Duration = Duration.ZERO, cacheIf: T => Boolean = (_: T) => true, additionalOutputFiles: CacheKeyInputs = CacheKeyInputs.empty, onCacheLoad: Initialize[Task[CacheLoadResult => Unit]] = Def.task((_: CacheLoadResult) => ()))
    (implicit evidence: JsonFormat[T]): Initialize[InputTask[T]] = {
    InputTask.createDyn(Def.toIParser(cacheKey))(Def.task { (key: Task[(BuildCacheKey, String)]) =>
      Def.taskDyn {
        val loadHandler = onCacheLoad.value
        // `valueStrict` makes the parsed key's task a dependency here, so its value is known
        // before `cached` is built.
        val (buildCacheKey, s) = Def.valueStrict(key).value
        cached(Def.task(buildCacheKey), InputTask.InitializeInput(orElse).toTask(s), duration, cacheIf, additionalOutputFiles, loadHandler)
      }
    })
  }

  /**
   * Snapshots keyed by the output names used in cache entries.
   */
  type FileMap = Map[String, FileSystemSnapshot]

  /**
   * Each file is snapshotted separately and its key is kept.
   */
  def snapshotFiles(files: Map[String, File]): FileMap = {
    files.map { case (key, file) => (key, snapshotFile(file)) }
  }

  /**
   * Missing paths record only the path. Regular files are hashed by content and keep their
   * modification time and length. Directories are walked recursively with no exclusions.
   */
  def snapshotFile(file: File): FileSystemLocationSnapshot = {
    val metadata = metadataAccessor.stat(file)
    metadata.getType match {
      case FileType.Missing => new MissingFileSnapshot(interner.intern(file.getAbsolutePath), metadata.getAccessType)
      case FileType.RegularFile => new RegularFileSnapshot(interner.intern(file.getAbsolutePath), interner.intern(file.getName), fileHasher.hash(file), DefaultFileMetadata.file(metadata.getLastModified, metadata.getLength, FileMetadata.AccessType.DIRECT))
      case FileType.Directory => new DirectorySnapshotter(fileHasher, interner, Collections.emptyList(), new DirectorySnapshotterStatistics.Collector).snapshot(file.getAbsolutePath, null, Collections.emptyMap(), _ => ())
    }
  }

  /**
   * False for directories, missing paths and zero-length files.
   */
  def isNonEmptyFile(file: File): Boolean = file.isFile && file.length() > 0

  /** Put the cache into the error state. */
  private[sbt] def disable(): Unit = cacheState = RecordedError.NewError

  /** Run the given handler only if the cache has been disabled due to an error. */
  private[sbt] def whenDisabledDueToError(onDisabledDueToError: RecordedError => Unit): Unit = {
    // important to match here, otherwise we might accidentally transition from NoError to ExistingError
    cacheState match {
      // The handler runs for both `NewError` and `ExistingError`, so it can tell the first report
      // from later ones by the value it receives.
      case error: RecordedError =>
        onDisabledDueToError(error)
        // transition NewError -> ExistingError
        if (cacheState == RecordedError.NewError) cacheState = RecordedError.ExistingError

      // `NoError`: nothing runs and the state is left as is.
      case _ =>
    }
  }
}
