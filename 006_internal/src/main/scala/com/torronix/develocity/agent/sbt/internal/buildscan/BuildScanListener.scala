/*
 * Turns sbt build messages into build scan events and, after the build, decides whether to dump or
 * publish the scan. It runs as a worker actor: `process` hands each message to `handle`, which
 * dispatches on its type. Build start writes environment and settings events. Task messages move a
 * task through `pendingTasks`, `taskStarts` and `taskWorkMap`, and failures go into `failures`.
 * Build end closes any task left open and writes the final events. `start` is then called from
 * another thread: it stops the worker, closes the spool and runs the publishing decision over the
 * collected failures.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.develocity.agent.sbt.DevelocityPlugin
import com.torronix.develocity.agent.sbt.api.configuration.{Obfuscation, PublishContext}
import com.torronix.develocity.agent.sbt.internal.{ActiveScan, BuildContext, ContextAccess}
import com.torronix.develocity.agent.sbt.internal.buildscan.exceptions.ExceptionRecorders
import com.torronix.develocity.agent.sbt.internal.buildscan.task.{TaskDetailsFactories, TaskInfoCaches, TaskOutcome}
import com.torronix.develocity.agent.sbt.internal.buildscan.test.TestReporters
import com.torronix.develocity.agent.sbt.internal.buildscan.userdata.UserDataRecorders
import com.torronix.develocity.agent.sbt.internal.listeners._
import com.torronix.develocity.agent.sbt.internal.log.{SbtScanLogger, SbtScanUserLogger}
import com.torronix.develocity.agent.sbt.internal.resourceusage.ResourceUsageEvents
import com.torronix.develocity.agent.sbt.internal.settings.{ConnectionSettingsFactory, SbtSystemProperties}
import com.torronix.enterprise.common.concurrent.{Deferred, Ref, Refs}
import com.torronix.scan.agent.serialization.scan.schema.EventVersions
import com.torronix.scan.eventmodel.sbt.{SbtBasicMemoryStats_1_0, SbtBuildAgent_1_0, SbtBuildFinished_1_0, SbtBuildModes_1_0, SbtBuildScanUploadSettings_1_0, SbtBuildStarted_1_0, SbtEncoding_1_0, SbtFailure_1_0, SbtHardware_1_0, SbtJvm_1_0, SbtLocality_1_0, SbtOs_1_0, SbtRequestedCommands_1_0, SbtUserCaptureSettings_1_1}
import com.torronix.scan.eventmodel.sbt.file.SbtFileRefRoots_1_0
import com.torronix.scan.eventmodel.sbt.task.{SbtScopedKeysData_1_0, SbtTaskId_2_0, SbtTaskStarted_1_0}
import com.torronix.scan.plugin.internal.env.system.SystemInfo
import com.torronix.scan.plugin.internal.env.userdata.UserDataEvents
import com.torronix.scan.plugin.internal.events.{EventWriter, PendingEvent}
import com.torronix.scan.plugin.internal.events.spool.{EventSink, NoopEventSink, ScanFinalizer}
import com.torronix.scan.plugin.internal.events.time.{BuildClock, BuildTimestamp}
import com.torronix.scan.plugin.internal.logging.{ScanLogger, ScanLoggerRef, ScanUserLogger, ScanUserLoggerRef}
import com.torronix.scan.plugin.internal.net.HttpClientFactory
import com.torronix.scan.plugin.internal.publishing.decision.{PublishGate, PublishHooks, PublishSettings, Publisher}
import com.torronix.scan.plugin.internal.resourceusage.ResourceUsageSampling
import com.torronix.scan.plugin.internal.upload.UploadProgressListener
import sbt.{Inc, Incomplete, Scope, Task, Value}
import sbt.internal.util.{MessageOnlyException, g}
import java.nio.charset.Charset
import java.util.{Collections, Locale, TimeZone, TreeMap, LinkedHashSet => JLinkedHashSet}

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.concurrent.duration._

class BuildScanListener(commands: List[String], isCommandAware: Boolean, contextAccess: ContextAccess, clock: BuildClock)
  extends WorkerActor[SbtMessage](clock) with AutoCloseable {

  // when set, a hang monitor watches the publishing threads
  private val propsEnabled: Boolean =
    // Read once at construction from system properties; an absent property counts as false.
    SbtSystemProperties.publishDebug.getOrElse(sys.props, false)

  /**
   * Stays null unless `propsEnabled` is set, which is why `start` checks for null before calling
   * `finish`.
   */
  private var hangMonitor: HangDetector.Monitor = _
  /**
   * Set when a task completes with `Inc` or when `recordFailure` runs. `recordPendingFailures`
   * checks it so a command failure is not recorded twice, and `recordUnreported` uses it to detect
   * a failure that left no throwable.
   */
  @volatile private var stopped: Boolean = false
  /**
   * Set by the first main-thread `TaskRegistered`; `shouldSkipPublish` reads it to detect a build
   * in which no task ran.
   */
  @volatile private var started: Boolean = false
  /**
   * Only written by `CommandCompleted` in command-aware mode, and each such message overwrites it.
   * It is recorded at build end only if nothing had stopped the build earlier.
   */
  private var failure: Option[Throwable] = None

  /**
   * Re-read from `contextAccess` on every call, so each lazy value below keeps whatever context
   * was current at its first use.
   */
  private def context: BuildContext =
    contextAccess.context

  /**
   * Held in a `Ref` so `recordContext` can swap in a console logger when the build's logger is
   * unavailable.
   */
  private val scanLogger: Ref[ScanLogger] = Refs.of(new SbtScanLogger(context.log))

  private val userLogger: Ref[ScanUserLogger] = Refs.of(new SbtScanUserLogger(context.log))

  private val workerWatch = new WorkerWatch(context)

  /**
   * A synchronized, insertion-ordered set, so the same throwable is kept once, in order of first
   * report. `start` copies it into the failure list passed to publishing.
   */
  private val failures = Collections.synchronizedSet(new JLinkedHashSet[Throwable]()).asScala

  /**
   * Keys whose `SbtTaskId_2_0` event has already been written; `taskId` writes that event once per
   * key.
   */
  private val keysSeen = mutable.Set.empty[Long]

  /**
   * Tasks whose work has finished but whose completion is not yet known. Each entry holds an event
   * slot reserved at finish time, committed on `TaskComplete` or by `recordOutstanding`.
   */
  private val taskWorkMap = mutable.Map.empty[Task[_], Pending]

  /**
   * Deduplicates failure events by task start id and exception id. Two failed completions that
   * share both write only one `SbtFailure_1_0`.
   */
  private val completedFailures = mutable.Set.empty[FailureKey]

  /**
   * Tasks that have started but not finished. Its insertion order makes `recordOutstanding` write
   * Unknown outcomes in start order.
   */
  private val taskStarts = mutable.LinkedHashMap.empty[Task[_], TaskStart]

  /**
   * Replaced by `onAllTasksCompleted`, so thread numbering starts afresh after each batch of tasks
   * or command.
   */
  @volatile private var threadIds = new ThreadIds()

  /**
   * Reserved at build start by `reserveScopedKeys` and committed at build end, so the scoped keys
   * event keeps its early position even though its data is only known at the end.
   */
  private val scopedData: Deferred[PendingEvent[SbtScopedKeysData_1_0]] = Refs.deferred()

  /**
   * Only tasks registered from the main thread enter this set. Start, finish and completion
   * messages for any other task fall through to the final case and are ignored.
   */
  private val pendingTasks = mutable.Set.empty[Task[_]]

  /**
   * Spools to disk only when the scan state is active; otherwise every write goes to a no-op sink
   * and is discarded. Being lazy, the sink is created on the first event write.
   */
  private lazy val eventSink: EventSink =
    context.scanState match {
      case activeScan: ActiveScan =>
        val spoolSettings = activeScan.spoolSettings
        EventSink.create(context.scanDirectory, spoolSettings.directory, new ScanLoggerRef(scanLogger))
      case _ =>
        NoopEventSink.INSTANCE
    }

  private lazy val eventWriter: EventWriter =
    // Each event is serialized under the schema version that `EventVersions` gives for its class.
    new EventWriter(eventSink, eventClass => EventVersions.versionOf(eventClass))

  private lazy val userData =
    UserDataRecorders.create(eventWriter, userLogger)

  private lazy val fileRefs =
    FileRefFactories.create(context.scanState)

  /**
   * Shared by the task details factory, test reporter and event recorder. It gets the build root,
   * each unit's local base directory, the log, the writer and file refs.
   */
  private lazy val structure =
    new TaskStructure(
      context.buildStructure.root,
      context.buildStructure.units.mapValues(_.unit.localBase),
      context.log,
      eventWriter,
      fileRefs)

  private lazy val taskDetailsFactory =
    TaskDetailsFactories.create(context, fileRefs, structure)

  private lazy val exceptionRecorder =
    ExceptionRecorders.create(context)

  private lazy val taskInfoCache =
    TaskInfoCaches.create()

  private lazy val testReporter =
    TestReporters.create(eventWriter, exceptionRecorder, structure, fileRefs, taskInfoCache)

  private lazy val eventRecorder =
    EventRecorders.create(context, eventWriter, structure)

  // true when one of the commands publishes a previously captured build scan
  private lazy val publishesPrevious: Boolean =
    // Matches by substring of the key label anywhere in any requested command.
    commands.exists(_.contains(DevelocityPlugin.autoImport.develocityBuildScanPublishPrevious.key.label))

  override def toString: String = "BuildScanListener"

  /**
   * Closing only closes the installed resource usage sampler; the event sink is closed by
   * `ScanFinalizer.stop` in `start`.
   */
  override def close(): Unit = ResourceUsage.close()

  override def process(event: SbtMessage, info: WorkerActor.Info): Unit = handle(event, info)

  def handle(event: SbtMessage, info: WorkerActor.Info): Unit = {
    event match {
      case BuildScanStart =>
        // Installed before `onBuildStart`, so sampling starts at the message's timestamp. The
        // final argument is true in command-aware mode or when resource-usage capture is turned
        // off.
        ResourceUsage.install(ResourceUsageSampling.start(
          clock,
          eventWriter,
          new ScanUserLoggerRef(userLogger),
          new ScanLoggerRef(scanLogger),
          info.timestamp,
          userData,
          context.isCommandAware || !context.config.buildScan.capture.resourceUsage))

        onBuildStart(info)

      case BuildScanEnd(failed) =>
        onBuildEnd(info, failed)

      case TaskRegistered(task, pendingDeps) if info.isMainThread =>
        pendingTasks.add(task)
        started = true
        // For each pending dependency that has no dependencies of its own, the builder records
        // this registering task's metadata against the dependency's metadata.
        val taskMetadata = structure.metadataFactory.get(task)
        pendingDeps.map(structure.metadataFactory.get(_)).filter(_.deps.isEmpty).foreach { m =>
          structure.metadataBuilder.put(m, taskMetadata)
        }

      case TaskWorkStarting(task) if pendingTasks.contains(task) =>
        // `taskId` writes the task id event the first time a key is seen, so that event always
        // precedes this task's started event.
        val threadId = threadIds.idOf(info.thread)
        val id = taskId(info.timestamp, task)

        eventWriter.write(info.timestamp, new SbtTaskStarted_1_0(id, threadId))
        taskStarts += task -> new TaskStart(id, threadId)

      case TaskWorkFinished(task, next) if pendingTasks.contains(task) =>
        val threadId = threadIds.idOf(info.thread)
        val depId = structure.taskIds.timeOf(structure.buildIds.get(task))
        // `eventWriter.timestamp` reserves a slot at the finish time. The finish event then sits
        // at that time in the stream even though it is committed later, once `TaskComplete`
        // supplies the outcome.
        val pendingTask = new Pending(new TaskStart(depId, threadId), next, eventWriter.timestamp(info.timestamp))
        taskWorkMap += task -> pendingTask

        // Removing the entry means a task that finished is no longer reported as only started by
        // `recordOutstanding`.
        taskStarts.remove(task)

        next.map(structure.metadataFactory.get(_)).foreach { m =>
          structure.taskStartsByMeta.put(m, structure.metadataFactory.get(task))
        }

      case TaskComplete(task, result) if pendingTasks.contains(task) =>
        // None when no `TaskWorkFinished` was seen. The failure is then written without a start
        // id, and there is no reserved slot to commit.
        val pending = taskWorkMap.remove(task)
        val taskOutcome = result match {
          case Inc(incomplete) =>
            stopped = true
            failures ++= incomplete.directCause
            // Duration is built from the task ids of each cause's node; nodes that are not tasks
            // contribute nothing.
            val duration = incomplete.causes.flatMap(nodeTime)
            incomplete.directCause match {
              case Some(cause) =>
                val metaId = exceptionRecorder.idOf(cause)
                pending match {
                  case Some(pendingTask) =>
                    val key = new FailureKey(pendingTask.start.id, metaId)

                    if (completedFailures.add(key)) {
                      eventWriter.write(info.timestamp, new SbtFailure_1_0(key.time: java.lang.Long, incomplete.message.orNull, key.metaId))
                    }

                  case None =>
                    eventWriter.write(info.timestamp, new SbtFailure_1_0(null, incomplete.message.orNull, metaId))
                }
                new TaskOutcome.Failed(metaId, duration)
              // An `Inc` without a direct cause marks the build stopped but adds no throwable, so
              // `recordUnreported` may add a placeholder at build end.
              case None =>
                new TaskOutcome.Cancelled(duration)
            }
          case _: Value[_] =>
            TaskOutcome.Success
        }

        pending.foreach(commit(taskOutcome))

        // Removing the task makes any later message about it fall through and be ignored.
        pendingTasks.remove(task)

      // In command-aware mode this message is ignored, and `CommandCompleted` does the same flush
      // instead while also storing the command's failure.
      case _: AllTasksCompleted if info.isMainThread && !isCommandAware =>
        onAllTasksCompleted(info)

      case CommandCompleted(maybeFailure) if isCommandAware =>
        onAllTasksCompleted(info)
        failure = maybeFailure

      case message: LogMessage =>
        eventRecorder.logMessage(info, message)

      case TestReportListenerInstalled(scope, frameworks) =>
        testReporter.onInstalled(scope, frameworks)

      case message: TestSuiteStarted =>
        testReporter.onSuiteStarted(info, message)

      case message: TestSuiteFinished =>
        testReporter.onSuiteFinished(info, message)

      case message: TestCaseFinished =>
        testReporter.onCaseFinished(info, message)

      case _ =>
        ()
    }
  }

  /**
   * Writes buffered test results and resets thread numbering for the next batch.
   */
  private def onAllTasksCompleted(info: WorkerActor.Info): Unit = {
    testReporter.flush(info)
    threadIds = new ThreadIds()
  }

  def prepare(): Unit = {
    // Worker watching is skipped when the commands only publish a previously captured scan.
    if (!publishesPrevious) {
      workerWatch.prepare()
    }
  }

  def attachWorker(): Unit = {
    if (!publishesPrevious) {
      workerWatch.attach(worker)
    }
  }

  private def onBuildStart(info: WorkerActor.Info): Unit = {
    // The started event is written first. `reserveScopedKeys` runs last, so the scoped keys slot
    // sits after all start-up events.
    recordStart(info)
    structure.recordStructure(info, context.buildStructure.settings)
    recordBuildSettings(info)
    recordTags(info)
    recordUploadSettings(info)
    recordCapture(info)
    recordFileRoots(info)
    reserveScopedKeys(info)
  }

  private def onBuildEnd(info: WorkerActor.Info, buildFailed: Boolean): Unit = {
    val timestamp: BuildTimestamp = info.timestamp

    // Runs before `recordOutstanding` and `recordUnreported`, so a real command failure is in
    // `failures` before the placeholder check.
    recordPendingFailures(timestamp)

    // Any task still open at build end makes the build count as failed, even if `buildFailed` was
    // false.
    val hasFailed = recordOutstanding(timestamp)
    val failed = buildFailed || hasFailed

    recordUnreported(failed, timestamp)

    recordMemory(timestamp)

    Option(exceptionRecorder.exceptionData()).foreach(eventWriter.write(timestamp, _))

    // Fills the slot reserved at build start. This relies on `BuildScanStart` having been handled
    // first, since `scopedData.get` needs the reservation.
    structure.scopedKeys(timestamp).foreach(scopedData.get.commit)

    // Written after all failure, memory and exception events, followed only by the resource usage
    // finish.
    eventWriter.write(timestamp, new SbtBuildFinished_1_0(failed))

    ResourceUsage.current().finish(timestamp, ResourceUsageEvents.toEvent(_, context.config.buildScan.obfuscation))
  }

  private def recordPendingFailures(timestamp: BuildTimestamp): Unit = {
    failure.filter(_ => !stopped).foreach(recordFailure(timestamp))
  }

  private def recordFailure(timestamp: BuildTimestamp)(t: Throwable): Unit = {
    stopped = true
    failures += t
    val id = exceptionRecorder.idOf(t)
    eventWriter.write(timestamp, new SbtFailure_1_0(null, null, id))
  }

  // Closes tasks that never completed; returns whether any were left over.
  private def recordOutstanding(timestamp: BuildTimestamp): Boolean = {
    val hasPending = taskWorkMap.nonEmpty || taskStarts.nonEmpty
    val outcome = TaskOutcome.Unknown

    def commitPending(t: (Task[_], Pending)): Unit = {
      val (_, pending) = t
      // Committed into the slot reserved at finish time with an Unknown outcome and no next tasks.
      pending.event.commit(outcome.toEvent(pending.start.id, pending.start.threadId, None))
    }

    taskWorkMap.withFilter(_ != null).foreach(commitPending)
    taskWorkMap.clear()

    def commitStart(t: (Task[_], TaskStart)): Unit = {
      val (_, start) = t
      // Tasks that only started have no reserved slot, so their Unknown outcome is written at the
      // build-end timestamp.
      eventWriter.write(timestamp, outcome.toEvent(start.id, start.threadId, None))
    }

    taskStarts.withFilter(_ != null).foreach(commitStart)
    taskStarts.clear()

    hasPending
  }

  private def recordUnreported(hasFailed: Boolean, timestamp: BuildTimestamp): Unit = {
    // For example, a cancelled task sets `stopped` with no throwable, so a generic message
    // exception is added here. This keeps the failure list handed to publishing non-empty.
    if ((stopped || hasFailed) && failures.isEmpty) {
      val message = "A failure occurred but its details could not be captured"
      failures += new MessageOnlyException(message)
      eventWriter.write(timestamp, new SbtFailure_1_0(null, message, null))
    }
  }

  private def recordBuildSettings(info: WorkerActor.Info): Unit = {
    val timestamp: BuildTimestamp = info.timestamp
    eventWriter.write(timestamp, new SbtRequestedCommands_1_0(commands.asJava))
  }

  private def recordStart(info: WorkerActor.Info): Unit = {
    val timestamp: BuildTimestamp = info.timestamp

    eventWriter.write(timestamp, new SbtBuildStarted_1_0(context.sbtVersion))

    val b = SystemInfo.get()

    eventWriter.write(timestamp, new SbtOs_1_0(b.os.family, b.os.name, b.os.version, b.os.arch))

    val modes = context.buildModes
    eventWriter.write(timestamp, new SbtBuildModes_1_0(modes.offline, modes.interactive, modes.server, modes.client, modes.batch, modes.continuous))

    eventWriter.write(timestamp, new SbtHardware_1_0(Runtime.getRuntime.availableProcessors))

    eventWriter.write(timestamp, new SbtJvm_1_0(
      b.property("java.version"), b.property("java.vendor"), b.property("java.runtime.name"), b.property("java.runtime.version"),
      b.property("java.class.version"), b.property("java.vm.info"), b.property("java.vm.name"), b.property("java.vm.version"), b.property("java.vm.vendor")))

    eventWriter.write(timestamp, new SbtEncoding_1_0(Charset.defaultCharset.name))

    val locale = Locale.getDefault
    val timezone = TimeZone.getDefault
    // The offset is taken at the current wall-clock time, so it includes any daylight-saving shift
    // in effect now.
    eventWriter.write(timestamp, new SbtLocality_1_0(locale.getLanguage, locale.getCountry, locale.getVariant, timezone.getID, timezone.getOffset(System.currentTimeMillis)))

    val obfuscation = context.config.buildScan.obfuscation
    val ipAddresses = filteredIps(b, obfuscation)
    eventWriter.write(timestamp, new SbtBuildAgent_1_0(
      Option(b.userName).flatMap(username => Option(obfuscation.username(username))).orNull,
      Option(b.hostName).flatMap(hostname => Option(obfuscation.hostname(hostname))).orNull,
      Option(context.publicHostname.resolve(str => context.log.warn(str))).flatMap(host => Option(obfuscation.hostname(host))).orNull,
      if (ipAddresses.isEmpty) null else ipAddresses.asJava
    ))
  }

  private def recordTags(info: WorkerActor.Info): Unit = {
    val timestamp: BuildTimestamp = info.timestamp

    // Tags, links and values all go through `userData` rather than straight to the writer; links
    // are stored as their string form.
    context.config.buildScan.tags.foreach(tag => userData.add(timestamp, UserDataEvents.tag(tag)))

    for ((name, url) <- context.config.buildScan.links) {
      userData.add(timestamp, UserDataEvents.link(name, url.toString))
    }
    for ((name, value) <- context.config.buildScan.values) {
      userData.add(timestamp, UserDataEvents.value(name, value))
    }
  }

  private def recordFileRoots(info: WorkerActor.Info): Unit = {
    val timestamp: BuildTimestamp = info.timestamp
    // Copied into a `TreeMap` so the roots are written sorted by key.
    eventWriter.write(timestamp, new SbtFileRefRoots_1_0(new TreeMap(fileRefs.roots())))
  }

  private def recordUploadSettings(info: WorkerActor.Info): Unit = {
    val timestamp: BuildTimestamp = info.timestamp
    eventWriter.write(timestamp, new SbtBuildScanUploadSettings_1_0(context.config.buildScan.backgroundUpload))
  }

  private def recordCapture(info: WorkerActor.Info): Unit = {
    val timestamp: BuildTimestamp = info.timestamp
    val capture = context.config.buildScan.capture
    eventWriter.write(timestamp, new SbtUserCaptureSettings_1_1(capture.buildLogging, capture.resourceUsage))
  }

  private def recordMemory(timestamp: BuildTimestamp): Unit = {
    eventWriter.write(timestamp, new SbtBasicMemoryStats_1_0(Runtime.getRuntime.maxMemory))
  }

  // Reserves the position of the scoped keys event, which is committed at the end of the build.
  private def reserveScopedKeys(info: WorkerActor.Info): Unit = {
    val timestamp: BuildTimestamp = info.timestamp
    scopedData.complete(eventWriter.timestamp(timestamp))
  }

  /**
   * Blocks until the worker's work is done, so it must run on a thread other than the worker.
   * Steps run in order: optional hang monitor, logger fallback, gate setup, stopping the worker
   * and spool, the publishing decision, then dump or publish.
   */
  def start(cancelled: Boolean): Unit = {
    require(
      !Thread.currentThread().getName().startsWith("gradle-enterprise-worker-"),
      "Called on the worker thread. This method blocks for all work to finish on the worker thread, and needs to be called in a different thread."
    )

    if (propsEnabled) {
      context.log.info("Entering publishScan")
      hangMonitor = new HangDetector.Monitor(30.seconds, (Thread.currentThread() :: Nil) ++ PublishSteps.threads())
      hangMonitor.start()
    }

    recordContext(context)

    val dumpLocation = context.dumpLocation
    val httpClientFactory = HttpClientFactory.INSTANCE
    val uploadListener = UploadProgressListener.INSTANCE
    val _metadataStore = scanLogger.get
    val _recorderStore = userLogger.get

    val consoleOutput = PublishComponents.dumpWriter(dumpLocation, _metadataStore, context)
    val jUnitXmlOutput = PublishComponents.reporter(_metadataStore, context)
    val gzipOutput = PublishComponents.uploader(_metadataStore, httpClientFactory, uploadListener, context)

    val publishGate = PublishComponents.publishGate(_metadataStore, context)

    // Publishing is skipped when the build was cancelled, when no task ran and empty builds are
    // not allowed, or when the commands publish a previous scan.
    if (cancelled || shouldSkipPublish || publishesPrevious) {
      if (cancelled) {
        _recorderStore.warn("The build was cancelled. A build scan will not be published.")
      }
      publishGate.skip()
    }
    PublishSteps.run("warnAboutExcludedUserData") {
      if (!publishGate.isSkipped) {
        // Submitted to the worker before the next step stops it.
        worker.submit(() => userData.warnAboutExcludedUserData())
      }
    }
    val spoolResult = PublishSteps.run("stopWorkerAndCloseSpooler") {
      ScanFinalizer.stop(worker, eventSink)
    }

    val connectionSettings = ConnectionSettingsFactory.create(context.config, Some(context.buildRootDirectory))

    val _publisher = new Publisher
    // Copied after the worker has stopped, so it includes failures recorded during build end.
    val buildFailures = failures.toList.asJava
    val publishContext = PublishContext(publishGate.publishContext(buildFailures, connectionSettings))
    // ALWAYS when the configured publishing predicate accepts the publish context; otherwise the
    // mode is left UNSPECIFIED.
    _publisher.setMode(
      if (context.config.buildScan.publishing.shouldPublish(publishContext))
        PublishSettings.PublishMode.ALWAYS
      else
        PublishSettings.PublishMode.UNSPECIFIED
    )
    // Three-way flag: an explicit true or false system property gives YES or NO, and an absent one
    // gives UNSPECIFIED.
    val publishFlag = SbtSystemProperties.publishScan.get(sys.props) match {
      case Some(v) =>
        if (v) PublishGate.PublishFlag.YES
        else PublishGate.PublishFlag.NO
      case None =>
        PublishGate.PublishFlag.UNSPECIFIED
    }
    publishGate.setFlag(publishFlag)
    PublishSteps.run("maybeDumpOrPublish") {
      ScanFinalizer.dumpOrPublish(
        SbtSystemProperties.dumpScan,
        _recorderStore,
        clock,
        spoolResult,
        consoleOutput,
        jUnitXmlOutput,
        httpClientFactory,
        uploadListener,
        gzipOutput,
        dumpLocation,
        publishGate,
        _metadataStore,
        context.scanDirectory,
        connectionSettings,
        _publisher,
        PublishHooks.none(),
        PublishOptions.create(context.config, _metadataStore, context.loggerAvailable, context.scanDirectory),
        buildFailures
      )
    }
    if (hangMonitor != null) {
      hangMonitor.finish()
    }
  }

  private def recordContext(ctx: BuildContext): Unit = {
    // Without the build's logger, both loggers fall back to a console logger on standard output.
    if (!ctx.loggerAvailable) {
      val logger = sbt.ConsoleLogger(System.out)
      scanLogger.set(new SbtScanLogger(logger))
      userLogger.set(new SbtScanUserLogger(logger))
    }
  }

  private def commit(a: TaskOutcome)(ft: Pending): Unit = {
    val start = ft.start
    // The next tasks are mapped to their times through the same build id and task id lookup used
    // in `TaskWorkFinished`.
    ft.event.commit(a.toEvent(start.id, start.threadId, ft.next.map(t => structure.taskIds.timeOf(structure.buildIds.get(t)): java.lang.Long)))
  }

  /**
   * Returns the key for the task's build id and writes its id event only on first sight. On that
   * first sight it registers each scope with the test reporter and takes details from the scoped
   * key, falling back to the build's task keys.
   */
  private def taskId(timestamp: BuildTimestamp, task: Task[_]): Long = {
    val i = structure.buildIds.get(task)
    val l = structure.taskIds.keyOf(i).value
    if (!keysSeen.contains(l)) {
      keysSeen += l

      i.scopes.foreach(recordScope(l))

      val details = i.scopedKey.orElse(context.buildStructure.taskKeys.get(task)).flatMap(key => taskDetailsFactory.detailsOf(key))

      eventWriter.write(timestamp, new SbtTaskId_2_0(l, g.a(task), details.orNull))
    }
    l
  }

  private def recordScope(taskId: Long)(scope: Scope): Unit = {
    testReporter.recordScope(scope, taskId)
  }

  private def nodeTime(i: Incomplete): Iterable[Long] =
    // Only `Task` nodes yield a time; any other node, or a missing one, yields nothing.
    i.node.flatMap {
      case t: Task[_] => Some(structure.taskIds.find(structure.buildIds.get(t)))
      case _ => None
    }

  // skips publishing when no task ran, unless empty builds are explicitly allowed
  private def shouldSkipPublish: Boolean =
    !SbtSystemProperties.publishWithoutTasks.getOrElse(sys.props, false) && !started

  private def filteredIps(si: SystemInfo, obfuscation: Obfuscation): Seq[String] = {
    Option(si.ipAddresses)
      .flatMap(ips => if (ips.isEmpty) None else Option(obfuscation.ipAddresses(ips.asScala)))
      .flatMap(ips => if (ips.isEmpty) None else Option(ips.filter(isNonNull)))
      .getOrElse(Nil)
  }

  private def isNonNull(s: String): Boolean = s != null
}
