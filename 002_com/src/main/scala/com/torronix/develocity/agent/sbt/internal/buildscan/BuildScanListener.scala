/*
 * Turns the stream of sbt build messages into build scan events and then publishes the spooled
 * result. BuildScanListener runs as a WorkerActor, so every message arrives through process and
 * handleEvent on the worker and changes the listener's mutable task, failure and timing state
 * there. BuildScanStart emits the start-of-build data and reserves a deferred slot for scoped
 * keys. Task messages move each task through registration, work start, work finish and completion,
 * and each step emits or commits an event. BuildScanEnd fills in unfinished tasks, failures and
 * the scoped keys. publishScan must then be called from another thread: it stops the worker,
 * closes the spooler and hands the events to SpoolPublisher.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import java.nio.charset.Charset
import java.util
import java.util.{Collections, Locale, TimeZone}

import com.torronix.develocity.agent.sbt.DevelocityPlugin
import com.torronix.develocity.agent.sbt.api.configuration.{Obfuscation, PublishContext}
import com.torronix.develocity.agent.sbt.internal.{AgentContext, ContextProvider, SbtDirectories}
import com.torronix.develocity.agent.sbt.internal.buildscan.buildcache.BuildCacheEventForwarder
import com.torronix.develocity.agent.sbt.internal.buildscan.exceptions.{ExceptionRecorder, ExceptionRecorders}
import com.torronix.develocity.agent.sbt.internal.buildscan.tasks.{TaskDetailsProvider, TaskDetailsProviders, TaskOutcome, TaskRef, TaskRefs}
import com.torronix.develocity.agent.sbt.internal.buildscan.tests.{TestEventHandler, TestEventHandlers}
import com.torronix.develocity.agent.sbt.internal.buildscan.userdata.{UserDataEmitter, UserDataEmitters}
import com.torronix.develocity.agent.sbt.internal.cache.{BuildCache2, RecordedError}
import com.torronix.develocity.agent.sbt.internal.cache.configuration.BuildCacheFactory
import com.torronix.develocity.agent.sbt.internal.checks.ProjectDirectoryCheck
import com.torronix.develocity.agent.sbt.internal.listeners.{AllTasksCompleted, ArtifactDownloadFinished, ArtifactDownloadStarted, BuildCacheConfigured, BuildCacheHitMetadata, BuildCacheOperationExecutionFinished, BuildCacheOperationExecutionProgress, BuildCacheOperationExecutionStarted, BuildCacheOperationFinished, BuildCacheOperationProgress, BuildCacheOperationStarted, BuildReloaded, BuildScanEnd, BuildScanStart, CommandCompleted, DevelocityCheckInFinished, LogMessage, SbtMessage, TaskComplete, TaskEngineStart, TaskRegistered, TaskWorkFinished, TaskWorkStarting, TestCaseFinished, TestReportListenerInstalled, TestSuiteFinished, TestSuiteStarted, WorkerActor}
import com.torronix.develocity.agent.sbt.internal.logging.{SbtInternalLogger, SbtUserConsole}
import com.torronix.develocity.agent.sbt.internal.resourceusage.ResourceUsageConverter
import com.torronix.develocity.agent.sbt.internal.settings.{AgentSettings, PublishConfigFactory}
import com.torronix.enterprise.common.ref.{MutableRef, Refs, SettableRef}
import com.torronix.idea.events.IdeEventSink
import com.torronix.scan.agent.serialization.scan.lookup.EventSerializers
import com.torronix.scan.eventmodel.sbt.{SbtArtifactDownloadFinished_1_0, SbtArtifactDownloadStarted_1_0, SbtBasicMemoryStats_1_0, SbtBuildAgent_1_0, SbtBuildFinished_1_0, SbtBuildModes_1_0, SbtBuildScanUploadSettings_1_0, SbtBuildStarted_1_0, SbtEncoding_1_0, SbtFailure_1_0, SbtHardware_1_0, SbtJvm_1_0, SbtLocality_1_0, SbtOs_1_0, SbtRequestedCommands_1_0, SbtUserCaptureSettings_1_1}
import com.torronix.scan.eventmodel.sbt.buildcache.SbtBuildCacheHitMetadata_1_0
import com.torronix.scan.eventmodel.sbt.exception.SbtExceptionData_1_0
import com.torronix.scan.eventmodel.sbt.file.SbtFileRefRoots_1_0
import com.torronix.scan.eventmodel.sbt.servercallback.{SbtBuildAgentCheckInFinished_1_0, SbtEdge_1_0}
import com.torronix.scan.eventmodel.sbt.task.{SbtScopedKeysData_1_0, SbtTaskId_2_0, SbtTaskStarted_1_0}
import com.torronix.scan.plugin.internal.buildinfo.system.SystemInfo
import com.torronix.scan.plugin.internal.buildinfo.userdata.UserDataEvents
import com.torronix.scan.plugin.internal.events.{DeferredEvent, EventEmitter}
import com.torronix.scan.plugin.internal.events.spool.{EventSpooler, NoopEventSpooler, SpoolPublisher}
import com.torronix.scan.plugin.internal.events.time.{Clock, EventTimestamp => Timestamp}
import com.torronix.scan.plugin.internal.http.HttpClientFactory
import com.torronix.scan.plugin.internal.ids.{IdRegistries, IdRegistry}
import com.torronix.scan.plugin.internal.logging.{InternalLogger, LoggingController, UserConsole, UserOutputController}
import com.torronix.scan.plugin.internal.publish.state.{PublishHooks, PublishOptions, PublishPolicy, PublishingState}
import com.torronix.scan.plugin.internal.resourceusage.ResourceUsageCollectors
import com.torronix.scan.plugin.internal.resourceusage.aggregate.{EncodedAggregates => ResourceUsageSnapshot}
import com.torronix.scan.plugin.internal.upload.UploadEnvironment
import sbt.internal.util.MessageOnlyException
import sbt.{Inc, Incomplete, Task, Value}

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.concurrent.duration._
import scala.util.Using

/**
 * commands is the requested command list, recorded as-is and also searched for the
 * publish-previous key. isCommandAware chooses whether tests are flushed on CommandCompleted or on
 * AllTasksCompleted. The class also owns resource-usage collection, which close stops.
 */
class BuildScanListener(commands: List[String], isCommandAware: Boolean, contextAccess: ContextProvider, clock: Clock) extends WorkerActor[SbtMessage](clock) with AutoCloseable {

  /**
   * Read once from system properties. When false, timeEvent runs handlers without counting them
   * and publishScan starts no watchdog and writes no timing report.
   */
  private val timingEnabled: Boolean = AgentSettings.logEventTimings.getOrElse(sys.props, false)

  /**
   * Set only in publishScan, and only when timing is enabled. It stays null otherwise, which is
   * why it is null-checked before cancel.
   */
  private var watchdog: ThreadDumps.Watchdog = _

  /**
   * Set by any failed task result or by a command failure. It stops recordCommandFailure from
   * adding a second failure, and it drives recordMissingFailure.
   */
  @volatile private var failed: Boolean = false

  /**
   * Becomes true on the first TaskRegistered message. noTasksToPublish reads it from the
   * publishing thread.
   */
  @volatile private var tasksRegistered: Boolean = false

  /**
   * Raised on both BuildReloaded and TaskEngineStart. TaskGraph reads the current value through a
   * closure instead of a copy.
   */
  private var reloadCount: Int = 0

  /**
   * True once a BuildCacheConfigured message has been handled. Only then does
   * reportRemoteCacheErrors check whether the remote cache was disabled.
   */
  private var cacheConfigured: Boolean = false

  /**
   * Failure reported by CommandCompleted in command-aware mode. It is kept until build end and
   * used only if no task failure was seen.
   */
  private var failure: Option[Throwable] = None
  /**
   * The sentinels make the first markStarted call and the first stopTracking call always win. If
   * either is never called, endTime < startTime and publishScan skips the elapsed-time line.
   */
  private var startTime: Long = Long.MaxValue
  private var endTime: Long = Long.MinValue

  /**
   * While true, timeEvent also adds each message to the post-end count and time maps.
   */
  @volatile private var started: Boolean = false

  /**
   * Both logger refs are mutable so that useConsoleLoggers can swap in a stdout logger. The
   * controllers and emitters that hold these refs then see the new logger.
   */
  private val internalLoggerRef: MutableRef[InternalLogger] = Refs.mutable(new SbtInternalLogger(context.logger))
  private val userConsoleRef: MutableRef[UserConsole] = Refs.mutable(new SbtUserConsole(context.logger))
  private val sessionTracker: SessionTracker = new SessionTracker(context)
  /**
   * A synchronized insertion-ordered set: duplicate throwables collapse and order is kept. It is
   * filled on the worker and later read as the failure list in publishScan.
   */
  private val failures: mutable.Set[Throwable] = Collections.synchronizedSet(new util.LinkedHashSet[Throwable]()).asScala
  /**
   * Task ids whose SbtTaskId event has already been emitted, so that emitTaskId emits each one
   * once.
   */
  private val taskIds: mutable.Set[Long] = mutable.Set.empty
  /**
   * Tasks whose work has finished but whose TaskComplete has not arrived yet. Each holds a
   * deferred event that the final outcome is committed into.
   */
  private val runningTasks: mutable.Map[Task[_], RunningTask] = mutable.Map.empty
  private val failureRecords: mutable.Set[FailedTask] = mutable.Set.empty
  /**
   * Tasks whose work has started but not finished. Insertion order is kept so leftover starts are
   * reported in start order at build end.
   */
  private val taskStarts: mutable.LinkedHashMap[Task[_], TaskStart] = mutable.LinkedHashMap.empty
  /**
   * Worker-thread number to the task currently running on it. It is used to attribute build cache
   * events to a scoped key.
   */
  private val threadTasks: mutable.Map[Int, Task[_]] = mutable.Map.empty
  /**
   * Download ids keyed by (project id, url). The spec hashes both parts, so the same url in two
   * projects gets two ids.
   */
  private val artifactIds: IdRegistry[(Long, String)] = IdRegistries.create[(Long, String)]((v, spec) => {
    spec.putLong(v._1)
    spec.putString(v._2)
  })
  /**
   * Replaced with a fresh instance on each test flush, so thread numbering restarts per command or
   * task run.
   */
  @volatile private var threadIds: ThreadIds = new ThreadIds
  /**
   * Holds the deferred scoped-keys event reserved at build start. finishBuildScan commits into it.
   */
  private val scopedKeysPublisher: SettableRef[DeferredEvent[SbtScopedKeysData_1_0]] = Refs.settable()

  // Processing time and event counts per event type, overall and after the build has ended
  private val eventTimes: util.IdentityHashMap[Class[_], Long] = new util.IdentityHashMap()
  private val postEndEventTimes: util.IdentityHashMap[Class[_], Long] = new util.IdentityHashMap()
  private val eventCounts: util.IdentityHashMap[Class[_], Long] = new util.IdentityHashMap()
  private val postEndEventCounts: util.IdentityHashMap[Class[_], Long] = new util.IdentityHashMap()

  /**
   * Tasks accepted through main-thread registration. Work, finish and completion messages for any
   * other task match no case and are ignored.
   */
  private val pendingTasks: mutable.Set[Task[_]] = mutable.Set.empty

  /**
   * Switches on post-end counting. It keeps the earliest call time, so repeated calls never move
   * startTime later.
   */
  def markStarted(): Unit = {
    started = true
    val now: Long = System.currentTimeMillis
    startTime = math.min(now, startTime)
  }

  /**
   * Keeps the latest finish time, so with several builds endTime reflects the last one.
   */
  private def stopTracking(): Unit = {
    val now: Long = System.currentTimeMillis
    endTime = math.max(now, endTime)
  }

  /**
   * A new AgentContext is built from the provider on every access. The lazy values below capture
   * whatever context exists when they are first touched.
   */
  private def context: AgentContext = AgentContext(contextAccess.context())

  /**
   * Real spooling needs an SbtDirectories layout for its spool directory; any other layout falls
   * back to the no-op spooler.
   */
  private lazy val spooler: EventSpooler = context.layout match {
    case resolved: SbtDirectories =>
      val storage = resolved.data
      EventSpooler.create(context.environment, storage.spoolDirectory, new LoggingController(internalLoggerRef))
    case _ =>
      NoopEventSpooler.INSTANCE
  }

  private lazy val emitter: EventEmitter = new EventEmitter(spooler, eventClass => EventSerializers.forEvent(eventClass))

  private lazy val userData: UserDataEmitter = UserDataEmitters.create(emitter, userConsoleRef)

  private lazy val fileRefs: FileRefResolver = FileRefResolvers.create(context.layout)

  /**
   * Built on first use from the build structure: the root, each unit's local base directory, the
   * logger, the emitter and file references.
   */
  private lazy val taskGraph: TaskGraph = new TaskGraph(
    () => reloadCount,
    context.structure.root,
    context.structure.units.mapValues(_.unit.localBase),
    context.logger,
    emitter,
    fileRefs
  )

  private lazy val taskDetails: TaskDetailsProvider = TaskDetailsProviders.create(context, fileRefs, taskGraph)

  private lazy val exceptions: ExceptionRecorder = ExceptionRecorders.create(context)

  private lazy val taskRefs: IdRegistry[TaskRef] = TaskRefs.registry()

  private lazy val testEvents: TestEventHandler = TestEventHandlers.create(emitter, exceptions, taskGraph, fileRefs, taskRefs)

  private lazy val logForwarder: LogForwarder = LogForwarders.create(context, emitter, taskGraph)

  private lazy val buildCacheEvents: BuildCacheEventForwarder = new BuildCacheEventForwarder(exceptions, taskGraph, emitter, info => scopedKeyOf(info))

  /**
   * True when any requested command contains the publish-previous key label as a substring. That
   * run then skips session tracking and publishing.
   */
  private lazy val publishPreviousRequested: Boolean =
    commands.exists(_.contains(DevelocityPlugin.autoImport.develocityBuildScanPublishPrevious.key.label))

  /**
   * Looks up the task on the message's thread and then its scoped key. It gives None when the
   * thread has no recorded task or the task has no scoped key.
   */
  private def scopedKeyOf(info: WorkerActor.Info) = {
    val threadId = threadIds.idOf(info.thread)
    threadTasks.get(threadId).map(task => taskGraph.keys.of(task)).flatMap(_.scopedKey)
  }

  /**
   * The count is added before the handler runs, and the time only after it returns. A handler that
   * throws therefore counts but adds no time.
   */
  private def timeEvent(event: SbtMessage)(op: => Unit): Unit = {
    if (!timingEnabled) {
      op
      return
    }

    // started is read once, so a handler that changes it does not split one message's count and
    // time between the two maps.
    val c1: Class[_ <: SbtMessage] = event.getClass
    val s1: Boolean = started

    accumulate(eventCounts, c1, 1)
    if (s1) {
      accumulate(postEndEventCounts, c1, 1)
    }

    val now = System.currentTimeMillis
    op
    val l: Long = System.currentTimeMillis - now

    accumulate(eventTimes, c1, l)
    if (s1) {
      accumulate(postEndEventTimes, c1, l)
    }
  }

  /**
   * Adds inc to the running total, treating a missing key as 0. For example, two messages of one
   * class taking 3ms and 5ms leave 8 in the time map and 2 in the count map.
   */
  private def accumulate(m: util.IdentityHashMap[Class[_], Long], key: Class[_], inc: Long): Unit = {
    m.put(key, m.getOrDefault(key, 0L) + inc)
  }

  /**
   * Called on the worker for each message. Guarded cases fall through to the final catch-all when
   * their guard fails, so those messages are ignored.
   */
  def handleEvent(event: SbtMessage, info: WorkerActor.Info): Unit = {
    timeEvent(event) {
      event match {
        case _: BuildReloaded =>
          reloadCount += 1
        case BuildScanStart =>
          val userOutputController = new UserOutputController(userConsoleRef)
          val loggingController = new LoggingController(internalLoggerRef)
          // The project-directory check runs only when the layout resolves to directories.
          context.layout.asDirectories.map(_.baseDir).foreach { baseDir =>
            new ProjectDirectoryCheck(loggingController, baseDir, context).run()
          }
          // Collection is switched off when the context asks to skip resource usage or when
          // capture of it is disabled.
          ResourceUsage.publish(ResourceUsageCollectors.create(clock, emitter, userOutputController, loggingController, info.timestamp, userData,
            IdeEventSink.NOOP, context.skipResourceUsage || !context.configuration.buildScan.capture.resourceUsage))
          startTracking(info)
        case end: BuildScanEnd =>
          finishBuildScan(info, end.buildFailed)
        case _: TaskEngineStart =>
          reloadCount += 1
        // Only main-thread registrations count. Each pending dependency that has no dependent yet
        // gets this task as its dependent, so the first registering task wins.
        case register: TaskRegistered if info.isMainThread =>
          val task: Task[_] = register.task
          pendingTasks.add(task)
          tasksRegistered = true
          val taskMetadata = taskGraph.metadata.of(task)
          register.pendingDeps
            .map(dep => taskGraph.metadata.of(dep))
            .filter(_.dependent.isEmpty)
            .foreach(m => taskGraph.dependents.put(m, taskMetadata))
        // emitTaskId runs before SbtTaskStarted so the id event comes first. The thread mapping
        // lets build cache events made during the work be attributed to this task.
        case starting: TaskWorkStarting if pendingTasks.contains(starting.task) =>
          val task: Task[_] = starting.task
          val threadId = threadIds.idOf(info.thread)
          threadTasks.put(threadId, task)
          val taskId = emitTaskId(info.timestamp, task)
          emitter.emit(info.timestamp, new SbtTaskStarted_1_0(taskId, threadId))
          taskStarts += task -> new TaskStart(taskId, threadId)
        // The finish event is not emitted yet. A deferred event is reserved at the finish
        // timestamp and committed when TaskComplete supplies the outcome. The next task, if any,
        // is recorded as this task's successor.
        case finished: TaskWorkFinished if pendingTasks.contains(finished.task) =>
          val task: Task[_] = finished.task
          val nextTask = finished.maybeNextTask
          val threadId = threadIds.idOf(info.thread)
          threadTasks.remove(threadId)
          val taskId = taskGraph.ids.idOf(taskGraph.keys.of(task))
          val runningTask = new RunningTask(new TaskStart(taskId, threadId), nextTask, emitter.deferred(info.timestamp))
          runningTasks += task -> runningTask
          taskStarts.remove(task)
          nextTask
            .map(next => taskGraph.metadata.of(next))
            .foreach(m => taskGraph.successors.put(m, taskGraph.metadata.of(task)))
        // If no finish was seen for the task, finishedTask is None. The failure is then emitted
        // without a task id and no outcome event is committed.
        case complete: TaskComplete[_] if pendingTasks.contains(complete.task) =>
          val task: Task[_] = complete.task
          val finishedTask = runningTasks.remove(task)
          val outcome: TaskOutcome = complete.result match {
            case inc: Inc =>
              val incomplete: Incomplete = inc.cause
              failed = true
              failures ++= incomplete.directCause
              // Ids of cause tasks are looked up with knownId; causes whose node is not a Task are
              // dropped.
              val causeTaskIds = incomplete.causes.flatMap { cause =>
                cause.node.flatMap {
                  case causeTask: Task[_] => Some(taskGraph.ids.knownId(taskGraph.keys.of(causeTask)))
                  case _ => None
                }
              }
              // With a direct cause, the exception is recorded and the outcome refers to it.
              // Without one, only the cause task ids are kept.
              incomplete.directCause match {
                case Some(e) =>
                  val exceptionId = exceptions.record(e)
                  finishedTask match {
                    case Some(ft) =>
                      val record = new FailedTask(ft.start.taskId, exceptionId)
                      // Only the first failure of a task is reported
                      if (failureRecords.add(record)) {
                        emitter.emit(info.timestamp, new SbtFailure_1_0(record.taskId, incomplete.message.orNull, record.failureId))
                      }
                    case None =>
                      emitter.emit(info.timestamp, new SbtFailure_1_0(null, incomplete.message.orNull, exceptionId))
                  }
                  new TaskOutcome.Failed(exceptionId, causeTaskIds)
                case None =>
                  new TaskOutcome.FailedWithoutCause(causeTaskIds)
              }
            case _: Value[_] =>
              TaskOutcome.Succeeded
          }
          finishedTask.foreach { ft =>
            val start = ft.start
            // The successor id, if any, is passed as a boxed Long so a missing successor can be
            // represented as absent.
            ft.deferredEvent.commit(outcome.toEvent(start.taskId, start.threadId,
              ft.nextTask.map[java.lang.Long](next => taskGraph.ids.idOf(taskGraph.keys.of(next)))))
          }
          pendingTasks.remove(task)
        // Exactly one of these two cases can fire for a given isCommandAware value, so tests are
        // flushed once per command or task run. The command failure is kept for
        // recordCommandFailure at build end.
        case _: AllTasksCompleted if info.isMainThread && !isCommandAware =>
          flushTests(info)
        case completed: CommandCompleted if isCommandAware =>
          flushTests(info)
          failure = completed.maybeFailure
        case message: LogMessage =>
          logForwarder.forward(info, message)
        case installed: TestReportListenerInstalled =>
          testEvents.onListenerInstalled(installed.scope, installed.frameworks)
        case suiteStarted: TestSuiteStarted =>
          testEvents.onSuiteStarted(info, suiteStarted)
        case suiteFinished: TestSuiteFinished =>
          testEvents.onSuiteFinished(info, suiteFinished)
        case caseFinished: TestCaseFinished =>
          testEvents.onTestCaseFinished(info, caseFinished)
        case operationStarted: BuildCacheOperationStarted =>
          buildCacheEvents.onOperationStarted(operationStarted, info)
        case executionStarted: BuildCacheOperationExecutionStarted =>
          buildCacheEvents.onExecutionStarted(executionStarted, info)
        case operationProgress: BuildCacheOperationProgress =>
          buildCacheEvents.onOperationProgress(operationProgress, info)
        case executionProgress: BuildCacheOperationExecutionProgress =>
          buildCacheEvents.onExecutionProgress(executionProgress, info)
        case operationFinished: BuildCacheOperationFinished =>
          buildCacheEvents.onOperationFinished(operationFinished, info)
        case executionFinished: BuildCacheOperationExecutionFinished =>
          buildCacheEvents.onExecutionFinished(executionFinished, info)
        case configured: BuildCacheConfigured =>
          val configuration = configured.configuration
          cacheConfigured = true
          val configurationEvent = BuildCacheFactory.toBuildCacheConfiguration(configuration, fileRefs)
          emitter.emit(info.timestamp, configurationEvent)
        // Left carries an optional exception: with none, nothing is emitted. Right records the
        // edge id, uri and region.
        case checkIn: DevelocityCheckInFinished =>
          checkIn.result match {
            case Left(error) =>
              error.foreach { ex =>
                val exceptionId = exceptions.record(ex)
                emitter.emit(info.timestamp, new SbtBuildAgentCheckInFinished_1_0(null, exceptionId))
              }
            case Right(edge) =>
              emitter.emit(info.timestamp, new SbtBuildAgentCheckInFinished_1_0(new SbtEdge_1_0(edge.id, edge.uri.toString, edge.region), null))
          }
        case downloadStarted: ArtifactDownloadStarted =>
          val project = downloadStarted.project
          val url = downloadStarted.url
          val projectId = taskGraph.projectId(info.timestamp, project)
          val downloadId = artifactIds.register((projectId, url))
          val startedEvent = new SbtArtifactDownloadStarted_1_0(projectId, downloadId, url)
          emitter.emit(info.timestamp, startedEvent)
        // Looks up the id registered by the matching start with the same (project id, url) pair.
        // The field is named projet on this message.
        case downloadFinished: ArtifactDownloadFinished =>
          val project = downloadFinished.projet
          val url = downloadFinished.url
          val projectId = taskGraph.projectId(info.timestamp, project)
          val downloadId = artifactIds.lookup((projectId, url))
          val finishedEvent = new SbtArtifactDownloadFinished_1_0(downloadId)
          emitter.emit(info.timestamp, finishedEvent)
        case hitMetadata: BuildCacheHitMetadata =>
          val cacheKey = hitMetadata.cacheKey
          val originBuildInvocationId = hitMetadata.originBuildInvocationId
          val originExecutionTimeMs = hitMetadata.originExecutionTimeMs
          val metadataEvent = new SbtBuildCacheHitMetadata_1_0(cacheKey, originBuildInvocationId, originExecutionTimeMs)
          emitter.emit(info.timestamp, metadataEvent)
        case _ =>
      }
    }
  }

  // Emits the task id event the first time a task id is seen
  private def emitTaskId(timestamp: Timestamp, task: Task[_]): Long = {
    val keyInfo = taskGraph.keys.of(task)
    val taskId = taskGraph.ids.obtain(keyInfo).id
    if (!taskIds.contains(taskId)) {
      taskIds += taskId
      keyInfo.scope.foreach(scope => testEvents.registerTaskScope(scope, taskId))
      val details = keyInfo.scopedKey
        .orElse(context.structure.taskToKey.get(task))
        .flatMap(scopedKey => taskDetails.detailsFor(scopedKey))
      emitter.emit(timestamp, new SbtTaskId_2_0(taskId, sbt.internal.util.DummyTaskCheck.isDummyTask(task), details.orNull))
    }
    taskId
  }

  /**
   * Lets the test handler finish the run's tests, then resets thread numbering for the next run.
   */
  private def flushTests(info: WorkerActor.Info): Unit = {
    testEvents.onTasksCompleted(info)
    threadIds = new ThreadIds
  }

  /**
   * Session tracking is skipped for publish-previous runs; endSession mirrors this so begin and
   * end stay paired.
   */
  def beginSession(): Unit = {
    if (!publishPreviousRequested) {
      sessionTracker.begin()
    }
  }

  def endSession(): Unit = {
    if (!publishPreviousRequested) {
      sessionTracker.end(worker)
    }
  }

  /**
   * The build-started event is emitted first. The scoped-keys slot is reserved last, at the start
   * timestamp, and is filled at build end once every task key is known.
   */
  private def startTracking(info: WorkerActor.Info): Unit = {
    recordBuildStartData(info)
    taskGraph.registerProjects(info, context.structure.getProjectRefs)
    recordRequestedCommands(info)
    recordTagsLinksValues(info)
    recordUploadSettings(info)
    recordCaptureSettings(info)
    recordFileRoots(info)
    deferScopedKeys(info)
  }

  /**
   * Order matters here. The command failure is recorded before the missing-failure check so it
   * counts as captured. Unfinished tasks make the build count as failed. Exception data is emitted
   * after every failure has been recorded, and the build-finished event follows the scoped keys
   * commit.
   */
  private def finishBuildScan(info: WorkerActor.Info, buildFailed: Boolean): Unit = {
    val c1: Timestamp = info.timestamp
    recordCommandFailure(c1)
    val c2: Boolean = completeUnfinishedTasks(c1)
    val z1: Boolean = buildFailed || c2
    recordMissingFailure(z1, c1)
    recordMemoryStats(c1)
    reportRemoteCacheErrors(c1)
    val exceptionData: SbtExceptionData_1_0 = exceptions.toEventData
    if (exceptionData != null) {
      emitter.emit(c1, exceptionData)
    }
    val scopedKeysData = taskGraph.scopedKeysData(c1)
    val deferredScopedKeys = scopedKeysPublisher.get
    scopedKeysData.foreach(eventData => deferredScopedKeys.commit(eventData))
    emitter.emit(c1, new SbtBuildFinished_1_0(z1))
    ResourceUsage.current.finish(c1, (usage: ResourceUsageSnapshot) =>
      ResourceUsageConverter.toSbtResourceUsage(usage, context.configuration.buildScan.obfuscation))
    stopTracking()
  }

  private def reportRemoteCacheErrors(timestamp: Timestamp): Unit = {
    if (cacheConfigured) {
      // A new error is logged as a warning, one already reported as info. Interactive sessions
      // also get the hint about re-enabling the cache.
      BuildCache2.whenDisabledDueToError { error =>
        Using(context.eventLogger(timestamp, emitter)) { logger =>
          val log: String => Unit = error match {
            case RecordedError.NewError => message => logger.warn(message)
            case RecordedError.ExistingError => message => logger.info(message)
          }
          (if (context.isInteractive) {
            List(
              "The remote build cache was disabled during the build due to errors.",
              "To re-enable the remote build cache, run the 'develocityEnableRemoteCacheAfterError' task or restart sbt."
            )
          } else {
            List("The remote build cache was disabled during the build due to errors.")
          }).foreach(log)
        }
      }
    }
  }

  /**
   * Only used when no task failure set failed. The failure is then emitted without task id or
   * message, only its exception id.
   */
  private def recordCommandFailure(timestamp: Timestamp): Unit = {
    failure.filter(_ => !failed).foreach { t =>
      failed = true
      failures += t
      val exceptionId = exceptions.record(t)
      emitter.emit(timestamp, new SbtFailure_1_0(null, null, exceptionId))
    }
  }

  // Tasks still running at build end are reported as unfinished; returns whether there were any
  private def completeUnfinishedTasks(timestamp: Timestamp): Boolean = {
    val hadUnfinishedTasks = runningTasks.nonEmpty || taskStarts.nonEmpty
    val outcome = TaskOutcome.Unfinished
    for ((_, runningTask) <- runningTasks) {
      val start = runningTask.start
      runningTask.deferredEvent.commit(outcome.toEvent(start.taskId, start.threadId, None))
    }
    runningTasks.clear()
    for ((_, start) <- taskStarts) {
      emitter.emit(timestamp, outcome.toEvent(start.taskId, start.threadId, None))
    }
    taskStarts.clear()
    hadUnfinishedTasks
  }

  /**
   * A failure was signalled but no throwable was captured. A placeholder exception is added so the
   * failure list handed to publishing is not empty.
   */
  private def recordMissingFailure(hasFailed: Boolean, timestamp: Timestamp): Unit = {
    if ((failed || hasFailed) && failures.isEmpty) {
      val message = "A failure occurred but its details could not be captured"
      failures += new MessageOnlyException(message)
      emitter.emit(timestamp, new SbtFailure_1_0(null, message, null))
    }
  }

  private def recordRequestedCommands(info: WorkerActor.Info): Unit = {
    val timestamp = info.timestamp
    emitter.emit(timestamp, new SbtRequestedCommands_1_0(commands.asJava))
  }

  /**
   * Emits the build-started, OS, build-mode, hardware, JVM, encoding, locality and build-agent
   * events, all stamped with the start timestamp. The time-zone offset is taken at the current
   * wall-clock time.
   */
  private def recordBuildStartData(info: WorkerActor.Info): Unit = {
    val timestamp = info.timestamp
    val buildStarted = new SbtBuildStarted_1_0(context.invocationId)
    emitter.emit(timestamp, buildStarted)
    val systemInfo = SystemInfo.current()
    val os = new SbtOs_1_0(systemInfo.os().family(), systemInfo.os().name(), systemInfo.os().version(), systemInfo.os().arch())
    emitter.emit(timestamp, os)
    val modes = context.buildModes
    val buildModes = new SbtBuildModes_1_0(modes.interactive, modes.batch, modes.server, modes.client, modes.continuous, modes.offline)
    emitter.emit(timestamp, buildModes)
    val hardware = new SbtHardware_1_0(Runtime.getRuntime.availableProcessors())
    emitter.emit(timestamp, hardware)
    val jvm = new SbtJvm_1_0(
      systemInfo.property("java.version"),
      systemInfo.property("java.vendor"),
      systemInfo.property("java.runtime.name"),
      systemInfo.property("java.runtime.version"),
      systemInfo.property("java.class.version"),
      systemInfo.property("java.vm.info"),
      systemInfo.property("java.vm.name"),
      systemInfo.property("java.vm.version"),
      systemInfo.property("java.vm.vendor")
    )
    emitter.emit(timestamp, jvm)
    val encoding = new SbtEncoding_1_0(Charset.defaultCharset().name())
    emitter.emit(timestamp, encoding)
    val locale = Locale.getDefault
    val zone = TimeZone.getDefault
    val locality = new SbtLocality_1_0(locale.getLanguage, locale.getCountry, locale.getVariant, zone.getID, zone.getOffset(System.currentTimeMillis))
    emitter.emit(timestamp, locality)
    val obfuscation = context.configuration.buildScan.obfuscation

    def obfuscatedIpAddresses(systemInfo: SystemInfo, obfuscation: Obfuscation): Seq[String] = {
      val addresses = systemInfo.ipAddresses()
      if (addresses != null && !addresses.isEmpty) {
        val obfuscated: Seq[String] = obfuscation.ipAddresses(addresses.asScala)
        if (obfuscated != null && obfuscated.nonEmpty) {
          obfuscated.filter(_ != null)
        } else {
          Nil
        }
      } else {
        Nil
      }
    }

    val ipAddresses = obfuscatedIpAddresses(systemInfo, obfuscation)
    val agent = new SbtBuildAgent_1_0(
      Option(systemInfo.username()).flatMap(name => Option(obfuscation.username(name))).orNull,
      Option(systemInfo.hostname()).flatMap(host => Option(obfuscation.hostname(host))).orNull,
      Option(context.hostnameResolver.resolve((str: String) => context.logger.warn(str)))
        .flatMap(host => Option(obfuscation.hostname(host))).orNull,
      if (ipAddresses.isEmpty) null else ipAddresses.asJava
    )
    emitter.emit(timestamp, agent)
  }

  /**
   * Tags, links and custom values from the configuration go through the user-data emitter, not
   * directly to the event emitter. Links are converted to strings.
   */
  private def recordTagsLinksValues(info: WorkerActor.Info): Unit = {
    val timestamp = info.timestamp
    context.configuration.buildScan.tags.foreach(tag => userData.emit(timestamp, UserDataEvents.tag(tag)))
    for ((name, url) <- context.configuration.buildScan.links) {
      userData.emit(timestamp, UserDataEvents.link(name, url.toString))
    }
    for ((name, value) <- context.configuration.buildScan.values) {
      userData.emit(timestamp, UserDataEvents.customValue(name, value))
    }
  }

  private def recordFileRoots(info: WorkerActor.Info): Unit = {
    val timestamp = info.timestamp
    // Copies the roots into a TreeMap so the event lists them in key order.
    emitter.emit(timestamp, new SbtFileRefRoots_1_0(new util.TreeMap(fileRefs.roots)))
  }

  private def recordUploadSettings(info: WorkerActor.Info): Unit = {
    val timestamp = info.timestamp
    emitter.emit(timestamp, new SbtBuildScanUploadSettings_1_0(context.configuration.buildScan.backgroundUpload))
  }

  private def recordCaptureSettings(info: WorkerActor.Info): Unit = {
    val timestamp = info.timestamp
    val capture = context.configuration.buildScan.capture
    emitter.emit(timestamp, new SbtUserCaptureSettings_1_1(capture.buildLogging, capture.resourceUsage))
  }

  private def recordMemoryStats(timestamp: Timestamp): Unit = {
    emitter.emit(timestamp, new SbtBasicMemoryStats_1_0(Runtime.getRuntime.maxMemory()))
  }

  /**
   * Reserves the position for the scoped-keys event now; finishBuildScan fills it in.
   */
  private def deferScopedKeys(info: WorkerActor.Info): Unit = {
    val timestamp = info.timestamp
    scopedKeysPublisher.set(emitter.deferred(timestamp))
  }

  /**
   * Blocks until the worker has drained. The require rejects calls from a thread whose name marks
   * it as the worker, which would otherwise wait on itself. cancelled disables publishing and
   * prints a warning.
   */
  def publishScan(cancelled: Boolean): Unit = {
    require(!Thread.currentThread.getName.startsWith("gradle-enterprise-worker-"),
      "Called on the worker thread. This method blocks for all work to finish on the worker thread, and needs to be called in a different thread.")
    if (timingEnabled) {
      context.logger.info("Entering publishScan")
      watchdog = new ThreadDumps.Watchdog(30.seconds, (Thread.currentThread :: Nil) ++ PublishSteps.watchedThreads)
      watchdog.start()
    }
    useConsoleLoggers(context)
    val scanLocation = context.scanLocation
    val httpClientFactory = HttpClientFactory.INSTANCE
    val uploadEnvironment = UploadEnvironment.INSTANCE
    val logger = internalLoggerRef.get
    val userConsole = userConsoleRef.get
    val dumpLocation = PublishComponents.dumpLocation(scanLocation, logger, context)
    val resultReporter = PublishComponents.resultReporter(logger, context)
    val uploader = PublishComponents.uploader(logger, httpClientFactory, uploadEnvironment, context)
    val publishingState = PublishComponents.publishingState(logger, context)
    // Publishing is disabled for a cancelled build, a build with no registered tasks (unless empty
    // builds are allowed), or a publish-previous run. The spooled events are still collected
    // either way.
    if (cancelled || noTasksToPublish || publishPreviousRequested) {
      if (cancelled) {
        userConsole.warn("The build was cancelled. A build scan will not be published.")
      }
      publishingState.disable()
    }
    PublishSteps.timed("warnAboutExcludedUserData") {
      if (!publishingState.isDisabled) {
        // Submitted to the worker so the warning is produced before the worker is stopped in the
        // next step.
        worker.submit(() => userData.warnAboutExcludedData())
      }
    }
    val spooledEvents = PublishSteps.timed("stopWorkerAndCloseSpooler") {
      SpoolPublisher.stop(worker, spooler)
    }
    // Reported once the worker has stopped, so the timing maps and end time are no longer changing.
    if (timingEnabled) {
      if (endTime >= startTime) {
        context.logger.info(s"${endTime - startTime}ms were spent processing events after build end.")
      }
      context.logger.info("Events counts and timings:")
      eventTimes.keySet.forEach { (eventType: Class[_]) =>
        val afterEnd = Option(postEndEventCounts.get(eventType))
          .map(count => s" ($count in ${postEndEventTimes.get(eventType)}ms after build finished)")
          .getOrElse("")
        context.logger.info(s"$eventType: processed ${eventCounts.get(eventType)} events in ${eventTimes.get(eventType)}ms$afterEnd")
      }
    }
    val publishConfig = PublishConfigFactory.create(context.configuration, Some(context.defaultServer))
    val publishOptions = new PublishOptions()
    val failureList = failures.toList.asJava
    // The configured publishing predicate sees a summary built from the failures. If it accepts,
    // the mode is ALWAYS, otherwise it is left unspecified.
    val publishContext = PublishContext(publishingState.summarize(failureList, publishConfig))
    publishOptions.setMode(
      if (context.configuration.buildScan.publishing.shouldPublish(publishContext)) PublishPolicy.Mode.ALWAYS
      else PublishPolicy.Mode.UNSPECIFIED
    )
    // The agreement property is three-way: true, false or absent map to YES, NO or UNSPECIFIED.
    val acceptance = AgentSettings.publishAgreement.get(sys.props) match {
      case Some(accepted) =>
        if (accepted) PublishingState.Acceptance.YES else PublishingState.Acceptance.NO
      case None =>
        PublishingState.Acceptance.UNSPECIFIED
    }
    publishingState.setAcceptance(acceptance)
    PublishSteps.timed("maybeDumpOrPublish") {
      SpoolPublisher.publish(AgentSettings.publishTimeout, userConsole, clock, spooledEvents, dumpLocation, resultReporter,
        httpClientFactory, uploadEnvironment, uploader, scanLocation, publishingState, logger, context.environment, publishConfig,
        publishOptions, PublishHooks.none(), PublishListeners.create(context.configuration, logger, context.isInteractive, context.environment),
        failureList)
    }
    if (watchdog != null) {
      watchdog.cancel()
    }
  }

  /**
   * Non-interactive runs swap both refs to a stdout console logger at the context's level.
   * Components already holding the refs pick up the change.
   */
  private def useConsoleLoggers(ctx: AgentContext): Unit = {
    if (!ctx.isInteractive) {
      val logger = sbt.ConsoleLogger(System.out)
      logger.setLevel(ctx.logLevel)
      internalLoggerRef.set(new SbtInternalLogger(logger))
      userConsoleRef.set(new SbtUserConsole(logger))
    }
  }

  override def toString(): String = "BuildScanListener"

  /**
   * Stops resource-usage collection; spooling and publishing are left to publishScan.
   */
  override def close(): Unit = {
    ResourceUsage.stop()
  }

  /**
   * The WorkerActor entry point. Every message goes through handleEvent, and so through timeEvent.
   */
  override def process(msg: SbtMessage, info: WorkerActor.Info): Unit = handleEvent(msg, info)

  /**
   * True when no task was ever registered, unless the publish-empty-builds setting is set to true.
   */
  private def noTasksToPublish: Boolean =
    !AgentSettings.publishEmptyBuilds.getOrElse(sys.props, false) && !tasksRegistered
}
