/*
 * Turns sbt build and task messages into a stream of scan events and then publishes what was
 * spooled. Messages reach onMessage through process. BuildScanStart writes the environment events
 * and sets up resource monitoring. The task lifecycle messages (registered, work starting, work
 * finished, complete) fill the id, timing and outcome maps. BuildScanEnd flushes whatever is still
 * pending, then the failures and the build-finished event. awaitCompletion runs on another thread,
 * decides whether to publish and hands the spool to SpoolPublishing. BuildScanStart must come
 * before BuildScanEnd, because recordBuildFinish commits into the slot that recordEventsFlush
 * reserved.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import java.nio.charset.Charset
import java.util.{Collections, LinkedHashSet, Locale, TimeZone}

import com.torronix.develocity.agent.sbt.DevelocityPlugin
import com.torronix.develocity.agent.sbt.api.configuration._
import com.torronix.develocity.agent.sbt.internal.SbtContext
import com.torronix.develocity.agent.sbt.internal.buildscan.exceptions.{ExceptionRecorder, ExceptionRecorders}
import com.torronix.develocity.agent.sbt.internal.buildscan.tasks.{TaskDetailsResolver, TaskDetailsResolvers, TaskFutureRegistries, TaskOutcome}
import com.torronix.develocity.agent.sbt.internal.buildscan.testing.{TestListener, TestListeners}
import com.torronix.develocity.agent.sbt.internal.buildscan.userdata.{UserDataRecorder, UserDataRecorders}
import com.torronix.develocity.agent.sbt.internal.listeners._
import com.torronix.develocity.agent.sbt.internal.logging.{SbtConsoleOutput, SbtScanLogger}
import com.torronix.develocity.agent.sbt.internal.resourceusage.ResourceUsageConverter
import com.torronix.develocity.agent.sbt.internal.settings.{ServerSettings, SystemProperties}
import com.torronix.enterprise.common.refs.{MutableRef, Refs, SettableRef}
import com.torronix.scan.agent.serialization.scan.registry.EventTypes
import com.torronix.scan.eventmodel.sbt._
import com.torronix.scan.eventmodel.sbt.file.SbtFileRefRoots_1_0
import com.torronix.scan.eventmodel.sbt.task.{SbtScopedKeysData_1_0, SbtTaskId_2_0, SbtTaskStarted_1_0}
import com.torronix.scan.plugin.internal.capture.{DeferredEvent, EventSink}
import com.torronix.scan.plugin.internal.capture.spool.{EventSpool, SpoolPublishing}
import com.torronix.scan.plugin.internal.capture.time.Timestamp
import com.torronix.scan.plugin.internal.environment.custom.UserData
import com.torronix.scan.plugin.internal.environment.system.SystemInfo
import com.torronix.scan.plugin.internal.http.HttpDefaults
import com.torronix.scan.plugin.internal.logging.{ConsoleOutput, DelegatingConsoleOutput, DelegatingScanLogger, ScanLogger}
import com.torronix.scan.plugin.internal.net.NetworkDefaults
import com.torronix.scan.plugin.internal.publish.options.{PublishCallbacks, PublishControl, PublishOptions, PublishPolicy}
import com.torronix.scan.plugin.internal.resourceusage.ResourceUsageMonitors
import sbt.{Value, _}
import sbt.internal.util.{MessageOnlyException, g}

import scala.collection.JavaConverters._
import scala.collection.mutable

class BuildScanListener(commands: List[String], isCommandAware: Boolean, ctx: SbtContext) extends WorkerActor(ctx) with AutoCloseable {
  
  import WorkerActor._

  /* state */
  private lazy val serializerFactory: EventSpool =
    // Created on first use in the context's storage directory. Its logger goes through a
    // delegating wrapper over the mutable ref, so the console logger swapped in by
    // installConsoleLoggers also reaches the spool.
    EventSpool.create(getContext.storageDirectory, getContext.scanSettings.spoolSettings, new DelegatingScanLogger(getFutureConcurrency))
  /**
   * Each emitted event is written with the type that EventTypes.lookup finds for its class.
   */
  private lazy val eventSink: EventSink = new EventSink(serializerFactory, eventClass => EventTypes.lookup(eventClass))
  private lazy val publishSettings: UserDataRecorder = UserDataRecorders.create(eventSink, getOutcomeCollector)
  private lazy val fileRoots: FileRoots = FileRootsDetector.detect(getContext)
  /**
   * The index is built from the build root and each loaded unit's local base directory. Task ids,
   * keys, nodes, dependents and continuations below all come from it.
   */
  private lazy val projectRefs: TaskIndex = new TaskIndex(getContext.buildStructure.root,
    getContext.buildStructure.units.mapValues(loaded => loaded.unit.localBase), getContext.logger, eventSink, fileRoots)
  private lazy val taskOutcomeRecorder: TaskDetailsResolver = TaskDetailsResolvers.create(getContext, fileRoots, projectRefs)
  private lazy val taskMetadataService: ExceptionRecorder = ExceptionRecorders.create(getContext)
  private lazy val taskFutures = TaskFutureRegistries.create()
  private lazy val testListener: TestListener =
    TestListeners.create(eventSink, taskMetadataService, projectRefs, fileRoots, taskFutures)
  private lazy val testEventHandler: LogRecorder = LogRecorders.create(getContext, eventSink, projectRefs)

  /**
   * True when any requested command string contains the publish-previous key's label as a
   * substring. In that case project files are not tracked and awaitCompletion skips publishing.
   */
  private lazy val isPublishPrevious: Boolean =
    commands.exists(command => command.contains(DevelocityPlugin.autoImport.develocityBuildScanPublishPrevious.key.label))

  /**
   * Set by any incomplete task result or by recordFailures. recordFailureDetails reads it to know
   * that a failure happened even if no throwable was kept.
   */
  @volatile private var isFinished: Boolean = false
  /**
   * Set to true as soon as any task is registered on the main thread. awaitCompletion reads it to
   * tell an empty build from one that ran tasks.
   */
  @volatile private var isCancelled: Boolean = false
  /**
   * Written only by CommandCompleted in command-aware mode, with each command replacing the last
   * value. recordFailures reads it at build end.
   */
  private var failure: Option[Throwable] = None

  /**
   * Mutable so that installConsoleLoggers can replace the logger before publishing. Components
   * built with the delegating wrappers see the replacement.
   */
  private val getFutureConcurrency: MutableRef[ScanLogger] = Refs.mutable(new SbtScanLogger(ctx.logger))
  private val getOutcomeCollector: MutableRef[ConsoleOutput] = Refs.mutable(new SbtConsoleOutput(ctx.logger))

  /**
   * A synchronized LinkedHashSet keeps insertion order and drops duplicate throwables. It is
   * filled while messages are handled and read as a list in awaitCompletion.
   */
  private val failures: mutable.Set[Throwable] = Collections.synchronizedSet(new LinkedHashSet[Throwable]()).asScala
  /**
   * Task ids whose SbtTaskId_2_0 event has already been emitted, so each id is described only
   * once.
   */
  private val completedIds: mutable.Set[Long] = mutable.Set()

  /**
   * Tasks whose work has finished but whose TaskComplete has not arrived yet. Each entry holds the
   * deferred event that will carry the outcome.
   */
  private val outcomeMap: mutable.Map[Task[_], FinishedTask] = mutable.Map()
  /**
   * add returns false for an equal FailedTask that is already present. A repeated task and
   * exception pair therefore emits one failure event.
   */
  private val failureSet: mutable.Set[FailedTask] = mutable.Set()
  /**
   * Tasks that started work but have not finished. Insertion order decides the order of the
   * unfinished events emitted at build end.
   */
  private val taskTimings: mutable.LinkedHashMap[Task[_], TaskExecutionKey] = mutable.LinkedHashMap()
  /**
   * Replaced at the end of each command, so thread indices restart per command.
   */
  @volatile private var idAllocator: ThreadIndexAssigner = new ThreadIndexAssigner()
  /**
   * Reserved at build start and committed at build end with the scoped keys data, so that data
   * sits early in the stream.
   */
  private val taskEvents: SettableRef[DeferredEvent[SbtScopedKeysData_1_0]] = Refs.settable()
  /**
   * Holds only tasks registered on the main thread. The guarded cases below ignore messages about
   * any other task, because unmatched messages fall to the final empty case.
   */
  private val runningTasks: mutable.Set[Task[_]] = mutable.Set()

  private val projectFiles = new ProjectFileStore(ctx)

  def getContext: SbtContext = ctx

  def onMessage(event: SbtMessage, info: Info): Unit = event match {
    case BuildScanStart =>
      // Monitoring is installed in disabled form when the context turns resource usage off or the
      // capture setting excludes it.
      ResourceUsageMonitoring.install(ResourceUsageMonitors.create(getContext.timeProvider, eventSink,
        new DelegatingConsoleOutput(getOutcomeCollector), new DelegatingScanLogger(getFutureConcurrency), info.timestamp,
        publishSettings, getContext.resourceUsageDisabled || !getContext.configuration.buildScan.capture.resourceUsage))

      recordBuildStart(info)

    case BuildScanEnd(buildFailed) =>
      recordBuildFinish(info, buildFailed)

    case TaskRegistered(task, pendingDeps) if info.isMainThread =>
      runningTasks.add(task)
      isCancelled = true

      // Each pending dependency whose node has no requestedBy yet is linked as a dependent of this
      // task's node.
      val taskNode = projectRefs.nodes.nodeOf(task)
      pendingDeps
        .map(dep => projectRefs.nodes.nodeOf(dep))
        .filter(node => node.requestedBy.isEmpty)
        .foreach(node => projectRefs.dependents.put(node, taskNode))

    case TaskWorkStarting(task) if runningTasks.contains(task) =>
      // Thread indices come from the current allocator, which is reset per command.
      val threadIndex = idAllocator.indexOf(info.thread)
      // Registers the task's key and emits its id event on first sight only.
      val taskId = recordTaskId(info.timestamp, task)
      eventSink.emit(info.timestamp, new SbtTaskStarted_1_0(taskId, threadIndex))
      // Remembered so that a task still running at build end can be reported as unfinished.
      taskTimings += (task -> new TaskExecutionKey(taskId, threadIndex))

    case TaskWorkFinished(task, maybeNextTask) if runningTasks.contains(task) =>
      val threadIndex = idAllocator.indexOf(info.thread)
      // Looks up the id that recordTaskId registered when this task's work started, rather than
      // registering a new one.
      val taskId = projectRefs.ids.idOf(projectRefs.keys.keyOf(task))
      // The deferred event reserves the stream position at finish time. TaskComplete commits it
      // later, once the outcome is known.
      val finishedTask = new FinishedTask(new TaskExecutionKey(taskId, threadIndex), maybeNextTask, eventSink.deferred(info.timestamp))
      outcomeMap += (task -> finishedTask)
      taskTimings.remove(task)

      // When the work hands off to a next task, the next task's node records this task's node as
      // its continuation.
      maybeNextTask
        .map(next => projectRefs.nodes.nodeOf(next))
        .foreach(node => projectRefs.continuations.put(node, projectRefs.nodes.nodeOf(task)))

    case TaskComplete(task, result) if runningTasks.contains(task) =>
      // This is None when the task's work never finished, and then no outcome event is committed
      // for it.
      val finishedTask = outcomeMap.remove(task)
      val outcome = result match {
        case Inc(incomplete) =>
          isFinished = true
          failures ++= incomplete.directCause
          // Cause ids are taken only from causes whose node is a Task; other kinds of node are
          // skipped.
          val causeIds = incomplete.causes.flatMap(cause => cause.node.flatMap {
            case causeTask: Task[_] => Some(projectRefs.ids.causeId(projectRefs.keys.keyOf(causeTask)))
            case _                  => None
          })

          incomplete.directCause match {
            case Some(e) =>
              val exceptionId = taskMetadataService.record(e)

              // With finished work, the failure is tied to the task id and deduplicated. Otherwise
              // it is emitted once per completion with a null task id.
              finishedTask match {
                case Some(finished) =>
                  val failedTask = new FailedTask(finished.key.taskId, exceptionId)
                  if (failureSet.add(failedTask)) {
                    eventSink.emit(info.timestamp,
                      new SbtFailure_1_0(failedTask.taskId, incomplete.message.orNull, failedTask.exceptionId))
                  }
                case None =>
                  eventSink.emit(info.timestamp, new SbtFailure_1_0(null, incomplete.message.orNull, exceptionId))
              }
              new TaskOutcome.Failed(exceptionId, causeIds)
            // With no direct cause, the task failed only because of the causes listed.
            case None => new TaskOutcome.FailedDependency(causeIds)
          }
        case Value(_) =>
          TaskOutcome.Succeeded
      }

      // The outcome fills the slot reserved at finish and carries the next task's id when there is
      // a handoff.
      finishedTask.foreach(finished => finished.event.commit(outcome.toEvent(finished.key.taskId, finished.key.threadIndex,
        finished.nextTask.map(next => projectRefs.ids.idOf(projectRefs.keys.keyOf(next))))))

      runningTasks.remove(task)

    // Without command awareness, a command is treated as ended when all tasks complete on the main
    // thread.
    case _: AllTasksCompleted if info.isMainThread && !isCommandAware =>
      finishCommand(info)

    case CommandCompleted(maybeFailure) if isCommandAware =>
      finishCommand(info)
      // Set after finishCommand. A later command's result overwrites an earlier one, including
      // overwriting it with None.
      failure = maybeFailure

    case message: LogMessage => testEventHandler.record(info, message)

    case e: TestReportListenerInstalled => testListener.frameworksInstalled(e.scope, e.frameworks)
    case e: TestSuiteStarted            => testListener.suiteStarted(info, e)
    case e: TestSuiteFinished           => testListener.suiteFinished(info, e)
    case e: TestCaseFinished            => testListener.testFinished(info, e)

    case _ =>
  }

  private def finishCommand(info: Info): Unit = {
    testListener.commandFinished(info)
    // New allocator, so the next command numbers its threads afresh.
    idAllocator = new ThreadIndexAssigner()
  }

  def onStart(): Unit = {
    if (!isPublishPrevious) {
      projectFiles.start()
    }
  }

  def onStop(): Unit = {
    if (!isPublishPrevious) {
      projectFiles.finish(worker)
    }
  }

  private def recordBuildStart(info: Info): Unit = {
    // The environment goes first so that SbtBuildStarted leads the stream. The flush slot is
    // reserved last, after the start-up events.
    recordBuildEnvironment(info)
    projectRefs.start(info, getContext.buildStructure.settingsIndex)
    recordRequestedCommands(info)
    recordTags(info)
    recordUploadSettings(info)
    recordCaptureSettings(info)
    recordFileRefRoots(info)
    recordEventsFlush(info)
  }

  private def recordBuildFinish(info: Info, buildFailed: Boolean): Unit = {
    val timestamp = info.timestamp
    // Runs first so that a command failure sets isFinished and adds to failures before
    // recordFailureDetails checks them.
    recordFailures(timestamp)
    val hadPendingTasks = recordTaskOutcomes(timestamp)
    // For example, a task that started but never finished leaves taskTimings non-empty, so the
    // build counts as failed even when buildFailed is false.
    val failed = buildFailed || hadPendingTasks

    recordFailureDetails(failed, timestamp)
    recordMemoryStats(timestamp)

    val exceptionData = taskMetadataService.exceptionData

    // The exception data is emitted only when the recorder returns non-null.
    if (exceptionData != null) {
      eventSink.emit(timestamp, exceptionData)
    }

    val scopedKeysData = projectRefs.scopedKeysData(timestamp)
    val scopedKeysEvent = taskEvents.get
    // Commits only when scoped keys data exists, and into the slot reserved at build start.
    scopedKeysData.foreach(data => scopedKeysEvent.commit(data))
    eventSink.emit(timestamp, new SbtBuildFinished_1_0(failed))

    ResourceUsageMonitoring.current.finish(timestamp,
      usage => ResourceUsageConverter.convert(usage, getContext.configuration.buildScan.obfuscation))
  }

  private def recordFailures(timestamp: Timestamp): Unit = {
    // A command failure is recorded only when no task failure already set isFinished. It is
    // emitted with a null task and a null message.
    failure
      .filter(_ => !isFinished)
      .foreach(t => {
        isFinished = true
        failures += t
        val exceptionId = taskMetadataService.record(t)
        eventSink.emit(timestamp, new SbtFailure_1_0(null, null, exceptionId))
      })
  }

  // Tasks still pending when the build ends are recorded as unfinished
  private def recordTaskOutcomes(timestamp: Timestamp): Boolean = {
    // Computed before the maps are cleared below.
    val hadPendingTasks = outcomeMap.nonEmpty || taskTimings.nonEmpty
    val outcome = TaskOutcome.Unfinished

    for ((_, finished) <- outcomeMap) {
      // Work finished but no TaskComplete arrived, so the reserved slot gets Unfinished with no
      // next task.
      finished.event.commit(outcome.toEvent(finished.key.taskId, finished.key.threadIndex, None))
    }

    outcomeMap.clear()

    for ((_, key) <- taskTimings) {
      // Work started but never finished, so a fresh Unfinished event is emitted at the build-end
      // timestamp.
      eventSink.emit(timestamp, outcome.toEvent(key.taskId, key.threadIndex, None))
    }

    taskTimings.clear()
    hadPendingTasks
  }

  private def recordFailureDetails(hasFailed: Boolean, timestamp: Timestamp): Unit = {
    // For example, buildFailed is true but no throwable was kept. A placeholder exception is added
    // so that publishing still sees a failure, and an event without an exception id is emitted.
    if ((isFinished || hasFailed) && failures.isEmpty) {
      val message = "A failure occurred but its details could not be captured"
      failures += new MessageOnlyException(message)
      eventSink.emit(timestamp, new SbtFailure_1_0(null, message, null))
    }
  }

  private def recordRequestedCommands(info: Info): Unit = {
    val timestamp = info.timestamp
    eventSink.emit(timestamp, new SbtRequestedCommands_1_0(commands.asJava))
  }

  private def recordBuildEnvironment(info: Info): Unit = {
    val timestamp = info.timestamp

    eventSink.emit(timestamp, new SbtBuildStarted_1_0(getContext.sbtVersion))

    val systemInfo = SystemInfo.get
    eventSink.emit(timestamp, new SbtOs_1_0(systemInfo.os.family, systemInfo.os.name, systemInfo.os.version, systemInfo.os.arch))

    val modes = getContext.buildModes
    eventSink.emit(timestamp, new SbtBuildModes_1_0(modes.isInteractive,
      modes.isBatch, modes.isClient, modes.isServer, modes.isOffline, modes.isContinuous))

    eventSink.emit(timestamp, new SbtHardware_1_0(Runtime.getRuntime.availableProcessors))

    eventSink.emit(timestamp, new SbtJvm_1_0(systemInfo.property("java.version"), systemInfo.property("java.vendor"),
      systemInfo.property("java.runtime.name"), systemInfo.property("java.runtime.version"),
      systemInfo.property("java.class.version"), systemInfo.property("java.vm.info"), systemInfo.property("java.vm.name"),
      systemInfo.property("java.vm.version"), systemInfo.property("java.vm.vendor")))

    eventSink.emit(timestamp, new SbtEncoding_1_0(Charset.defaultCharset.name))

    val locale = Locale.getDefault
    val zone = TimeZone.getDefault
    // The offset is taken for the current instant, so it includes any daylight-saving shift then
    // in effect.
    eventSink.emit(timestamp, new SbtLocality_1_0(locale.getLanguage, locale.getCountry, locale.getVariant,
      zone.getID, zone.getOffset(System.currentTimeMillis)))

    val obfuscation = getContext.configuration.buildScan.obfuscation

    val addresses = agentAddresses(systemInfo, obfuscation)
    eventSink.emit(timestamp, new SbtBuildAgent_1_0(
      Option(systemInfo.userName).flatMap(name => Option(obfuscation.username.apply(name))).orNull,
      Option(systemInfo.hostName).flatMap(host => Option(obfuscation.hostname.apply(host))).orNull,
      Option(getContext.publicHostname.resolve(message => getContext.logger.warn(message)))
        .flatMap(host => Option(obfuscation.hostname.apply(host))).orNull,
      if (addresses.isEmpty) null else addresses.asJava))
  }

  private def recordTags(info: Info): Unit = {
    val timestamp = info.timestamp

    // Tags, links and values go to the user data recorder. awaitCompletion flushes it on the
    // worker only when publishing is not skipped.
    getContext.configuration.buildScan.tags.foreach(tag => publishSettings.record(timestamp, UserData.tag(tag)))
    getContext.configuration.buildScan.links.foreach {
      case (name, url) => publishSettings.record(timestamp, UserData.link(name, url.toString))
    }
    getContext.configuration.buildScan.values.foreach {
      case (name, value) => publishSettings.record(timestamp, UserData.value(name, value))
    }
  }

  private def recordFileRefRoots(info: Info): Unit = {
    val timestamp = info.timestamp
    // The TreeMap copy orders the roots by key.
    eventSink.emit(timestamp, new SbtFileRefRoots_1_0(new java.util.TreeMap[String, String](fileRoots.asMap)))
  }

  private def recordUploadSettings(info: Info): Unit = {
    val timestamp = info.timestamp
    eventSink.emit(timestamp, new SbtBuildScanUploadSettings_1_0(getContext.configuration.buildScan.backgroundUpload))
  }

  private def recordCaptureSettings(info: Info): Unit = {
    val timestamp = info.timestamp
    val capture = getContext.configuration.buildScan.capture
    eventSink.emit(timestamp, new SbtUserCaptureSettings_1_1(capture.buildLogging, capture.resourceUsage))
  }

  private def recordMemoryStats(timestamp: Timestamp): Unit = {
    eventSink.emit(timestamp, new SbtBasicMemoryStats_1_0(Runtime.getRuntime.maxMemory))
  }

  private def recordEventsFlush(info: Info): Unit = {
    val timestamp = info.timestamp
    // Stores a deferred event at start time. recordBuildFinish fetches it with get and commits
    // into it.
    taskEvents.set(eventSink.deferred(timestamp))
  }

  def awaitCompletion(cancelled: Boolean): Unit = {
    // This call blocks on work queued to the worker, so it must not run on a thread whose name
    // carries the worker prefix.
    require(!Thread.currentThread.getName.startsWith("gradle-enterprise-worker-"),
      "Called on the worker thread. This method blocks for all work to finish on the worker thread, and needs to be called in a different thread.")

    // Console loggers are installed before the components below read the refs with get.
    installConsoleLoggers()

    val agentVersion = getContext.agentVersion
    val networkDefaults = NetworkDefaults.INSTANCE
    val httpDefaults = HttpDefaults.INSTANCE

    val logger = getFutureConcurrency.get()
    val output = getOutcomeCollector.get()
    val uploader = PublishComponents.uploader(agentVersion, logger, getContext)
    val diagnostics = PublishComponents.diagnostics(logger, getContext)
    val httpClient = PublishComponents.httpClient(logger, networkDefaults, httpDefaults, getContext)
    val publishControl = PublishComponents.publishControl(logger, getContext)

    // Skips publishing when no task was registered, unless the system property allows it
    def isPublishDisabled: Boolean = !SystemProperties.publishEmptyBuilds.readOrElse(sys.props, () => false) && !isCancelled

    // Publishing is skipped when the build was cancelled, when it had no registered task and the
    // empty-build property is off, or when previous publishing was requested.
    if (cancelled || isPublishDisabled || isPublishPrevious) {
      if (cancelled) {
        output.warn("The build was cancelled. A build scan will not be published.")
      }
      publishControl.skip()
    }

    if (!publishControl.isSkipped) {
      // User data is flushed on the worker, so it is queued behind the events already submitted.
      this.worker.submit(() => publishSettings.flush())
    }

    val spoolReader = SpoolPublishing.drain(this.worker, serializerFactory)
    val serverSettings = ServerSettings.from(getContext.configuration, Some(getContext.buildRoot))

    val publishOptions = new PublishOptions()
    // One snapshot of the failures feeds both the publish context and the final publish call.
    val failureList = failures.toList.asJava
    val context = PublishContext(publishControl.context(failureList, serverSettings))

    // ALWAYS when the configured publishing predicate accepts the context, otherwise UNSPECIFIED.
    publishOptions.setMode(if (getContext.configuration.buildScan.publishing.shouldPublish(context)) {
      PublishPolicy.Mode.ALWAYS
    } else {
      PublishPolicy.Mode.UNSPECIFIED
    })
    // The system property maps true to YES and false to NO. An absent property gives UNSPECIFIED.
    publishControl.setChoice(SystemProperties.uploadChoice.read(sys.props) match {
      case Some(v) => if (v) PublishControl.Choice.YES else PublishControl.Choice.NO
      case None    => PublishControl.Choice.UNSPECIFIED
    })

    SpoolPublishing.publish(
      SystemProperties.scanEnvironment,
      output,
      getContext.timeProvider,
      spoolReader,
      uploader,
      diagnostics,
      networkDefaults,
      httpDefaults,
      httpClient,
      agentVersion,
      publishControl,
      logger,
      getContext.storageDirectory,
      serverSettings,
      publishOptions,
      PublishCallbacks.create(),
      PublishNotifier.create(getContext.configuration, logger, getContext.isQuiet, getContext.storageDirectory),
      failureList
    )
  }

  private def installConsoleLoggers(): Unit = {
    // In quiet mode the ctx.logger wrappers set at construction stay in place.
    if (!getContext.isQuiet) {
      val logger = sbt.internal.util.ConsoleLogger(System.out)
      getFutureConcurrency.set(new SbtScanLogger(logger))
      getOutcomeCollector.set(new SbtConsoleOutput(logger))
    }
  }

  override def toString: String = "BuildScanListener"

  override def close(): Unit = ResourceUsageMonitoring.shutdown()

  override private[sbt] def process(msg: Any, info: Info): Unit = {
    // The message must be an SbtMessage; anything else fails the cast with a ClassCastException.
    onMessage(msg.asInstanceOf[SbtMessage], info)
  }

  private def recordTaskId(timestamp: Timestamp, task: Task[_]): Long = {
    val key = projectRefs.keys.keyOf(task)
    // Registering again for a key returns its id, so the same key gives the same id.
    val taskId = projectRefs.ids.register(key).id

    if (!completedIds.contains(taskId)) {
      completedIds += taskId
      // Test scopes are linked to the id only on first sight, together with the id event.
      key.scope.foreach(scope => testListener.registerTaskScope(scope, taskId))

      // Details come from the key's scoped key, or else from the build structure's task key map.
      // The field is null when neither resolves.
      val details = key.scopedKey
        .orElse(getContext.buildStructure.taskKeys.get(task))
        .flatMap(scopedKey => taskOutcomeRecorder.resolve(scopedKey))

      eventSink.emit(timestamp,
        new SbtTaskId_2_0(taskId, g.a(task), details.orNull)
      )
    }

    taskId
  }

  private def agentAddresses(si: SystemInfo, obfuscation: Obfuscation): Seq[String] = {
    val list = si.ipAddresses
    if (list != null && !list.isEmpty) {
      val seq = obfuscation.ipAddresses.apply(list.asScala.toSeq)
      if (seq == null || seq.isEmpty) Seq.empty else seq.filter(_ != null)
    } else {
      Seq.empty
    }
  }
}
