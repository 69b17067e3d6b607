/*
 * Turns listener messages into build scan test events. Suites open on a start message, keyed by
 * scope and name; each test case is emitted as a started and finished pair under its open suite;
 * and suites still open when a command's tasks complete are closed as errors. Every suite and test
 * case gets its id from taskRefs, and a name seen again under the same parent, as in a retried
 * run, is registered with a #n suffix. Fork options are emitted once for each distinct Java home
 * and working directory and are referenced by id.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan.tests

import com.torronix.develocity.agent.sbt.internal.buildscan.{FileRefResolver, TaskGraph}
import com.torronix.develocity.agent.sbt.internal.buildscan.exceptions.ExceptionRecorder
import com.torronix.develocity.agent.sbt.internal.buildscan.tasks.TaskRef
import com.torronix.develocity.agent.sbt.internal.listeners.{TestCaseFinished, TestSuiteFinished, TestSuiteStarted, WorkerActor}
import com.torronix.scan.eventmodel.sbt.{SbtForkOptions_1_0, SbtTestCaseFinished_1_0, SbtTestCaseOutcome_1, SbtTestCaseStarted_1_0, SbtTestSuiteFinished_1_0, SbtTestSuiteOutcome_1, SbtTestSuiteStarted_1_0}
import com.torronix.scan.plugin.internal.events.EventEmitter
import com.torronix.scan.plugin.internal.events.time.EventTimestamp
import com.torronix.scan.plugin.internal.ids.IdRegistry
import sbt.Scope
import sbt.protocol.testing.TestResult
import sbt.testing.{Event, NestedSuiteSelector, NestedTestSelector, Status, SuiteSelector, TestSelector, TestWildcardSelector}

import java.io.File
import scala.collection.mutable

object TestEventHandlers {

  def create(
    emitter: EventEmitter,
    exceptions: ExceptionRecorder,
    taskGraph: TaskGraph,
    fileRefs: FileRefResolver,
    taskRefs: IdRegistry[TaskRef]
  ): TestEventHandler = new ScanTestEventHandler(emitter, exceptions, fileRefs, taskRefs)

  private def suiteOutcome(result: TestResult): SbtTestSuiteOutcome_1 = result match {
    case TestResult.Passed => SbtTestSuiteOutcome_1.PASSED
    case TestResult.Failed => SbtTestSuiteOutcome_1.FAILED
    case TestResult.Error => SbtTestSuiteOutcome_1.ERROR
  }

  private def caseOutcome(status: Status): SbtTestCaseOutcome_1 = status match {
    case Status.Success => SbtTestCaseOutcome_1.SUCCESS
    case Status.Error => SbtTestCaseOutcome_1.ERROR
    case Status.Failure => SbtTestCaseOutcome_1.FAILURE
    case Status.Skipped => SbtTestCaseOutcome_1.SKIPPED
    case Status.Ignored => SbtTestCaseOutcome_1.IGNORED
    case Status.Canceled => SbtTestCaseOutcome_1.CANCELED
    case Status.Pending => SbtTestCaseOutcome_1.PENDING
  }

  /** The name a test case is reported under; class- and suite-based frameworks lose the suite prefix. */
  private def testName(suite: String, kind: FrameworkKind, event: Event): String = {
    val name = event.selector match {
      case s: TestSelector => s.testName
      case s: NestedTestSelector => s.testName
      case s: TestWildcardSelector => s.testWildcard
      case s: NestedSuiteSelector => s.suiteId
      case _: SuiteSelector => event.fullyQualifiedName
      // Selectors of other kinds are named by their text.
      case other => other.toString
    }
    kind match {
      // The prefix is the suite name plus a dot: suite a.B with test a.B.t1 gives t1. Names
      // without the prefix, and names under Unknown or Other frameworks, stay whole.
      case FrameworkKind.ClassBased | FrameworkKind.SuiteBased => name.stripPrefix(s"$suite.")
      case _ => name
    }
  }

  private class ScanTestEventHandler(
    emitter: EventEmitter,
    exceptions: ExceptionRecorder,
    fileRefs: FileRefResolver,
    taskRefs: IdRegistry[TaskRef]
  ) extends TestEventHandler {

    /**
     * The start time bounds the start time derived for each of the suite's test cases.
     */
    private case class OpenSuite(id: Long, started: EventTimestamp)

    private val taskIds = mutable.Map.empty[Scope, Long]
    private val frameworks = mutable.Map.empty[Scope, FrameworkLookup]
    /**
     * Keyed by scope and name, so suites with one name in two configurations stay apart.
     */
    private val openSuites = mutable.Map.empty[(Scope, String), OpenSuite]
    // How often each name ran under its parent: a rerun (a retried suite or test) is another execution.
    private val executions = mutable.Map.empty[TaskRef, Int]
    /**
     * Keyed by the resolved directories; ids count up from 1 in insertion order.
     */
    private val forkOptionIds = mutable.Map.empty[(File, File), Long]

    override def registerTaskScope(scope: Scope, taskId: Long): Unit = taskIds(scope) = taskId

    override def onListenerInstalled(scope: Scope, lookup: FrameworkLookup): Unit = frameworks(scope) = lookup

    override def onSuiteStarted(info: WorkerActor.Info, started: TestSuiteStarted): Unit =
      // Suites of a scope whose test task is unknown cannot be placed in the build scan.
      taskIds.get(started.scope).foreach { taskId =>
        val suiteId = nextExecution(TaskRef(taskId, started.name))
        openSuites((started.scope, started.name)) = OpenSuite(suiteId, info.timestamp)
        // Only a FrameworkLookup2 knows fork options; any other lookup, or a test run in process,
        // gives none, sent as null.
        val forkOptions = frameworks.get(started.scope).collect { case plan: FrameworkLookup2 => plan }
          .flatMap(_.forkOptionsFor(started.name))
          .map(options => forkOptionsId(info.timestamp, options))
        emitter.emit(info.timestamp, new SbtTestSuiteStarted_1_0(taskId, suiteId, started.name, forkOptions.map(Long.box).orNull))
      }

    override def onSuiteFinished(info: WorkerActor.Info, finished: TestSuiteFinished): Unit =
      // A suite that is not open (unknown scope, or already closed by onTasksCompleted) is removed
      // as None, so nothing is emitted.
      openSuites.remove((finished.scope, finished.name)).foreach { suite =>
        val outcome = finished.result match {
          case Right(result) => suiteOutcome(result)
          case Left(error) =>
            // The error is recorded as an exception, and the suite is reported as an error.
            exceptions.record(error)
            SbtTestSuiteOutcome_1.ERROR
        }
        emitter.emit(info.timestamp, new SbtTestSuiteFinished_1_0(suite.id, outcome))
      }

    override def onTestCaseFinished(info: WorkerActor.Info, finished: TestCaseFinished): Unit = {
      val kind = (suite: String) => frameworks.get(finished.scope).map(_.kindOf(suite)).getOrElse(FrameworkKind.Unknown)
      for {
        (suiteName, events) <- finished.detail
        // Events of a suite that is not open are dropped.
        suite <- openSuites.get((finished.scope, suiteName)).toList
        event <- events
      } {
        val name = testName(suiteName, kind(suiteName), event)
        val caseId = nextExecution(TaskRef(suite.id, name))
        // A negative duration means none was captured.
        val durationCaptured = event.duration >= 0
        // A test with a known duration started that long before its report, but not before its suite.
        val started =
          // For a suite started at 1000 and a report at 1500, a duration of 200 gives a start of
          // 1300; 800 gives 700, raised to 1000.
          if (durationCaptured) EventTimestamp(math.max(suite.started.epochMillis, info.timestamp.epochMillis - event.duration), 0)
          else info.timestamp
        emitter.emit(started, new SbtTestCaseStarted_1_0(caseId, suite.id, name))
        emitter.emit(info.timestamp, new SbtTestCaseFinished_1_0(caseId, caseOutcome(event.status), durationCaptured))
      }
    }

    override def onTasksCompleted(info: WorkerActor.Info): Unit = {
      // Each suite still open is closed with ERROR, and the map is cleared for the next command.
      openSuites.values.foreach(suite => emitter.emit(info.timestamp, new SbtTestSuiteFinished_1_0(suite.id, SbtTestSuiteOutcome_1.ERROR)))
      openSuites.clear()
    }

    private def nextExecution(ref: TaskRef): Long = {
      val run = executions.getOrElse(ref, 0)
      executions(ref) = run + 1
      // First registration of t uses t, the second t#1, the third t#2; the id comes from the
      // registry.
      taskRefs.register(if (run == 0) ref else ref.copy(name = s"${ref.name}#$run"))
    }

    // Fork options without a Java home run the current one; without a working directory, in the current directory.
    private def forkOptionsId(timestamp: EventTimestamp, options: sbt.ForkOptions): Long = {
      val javaHome = options.javaHome.getOrElse(new File(sys.props("java.home")))
      val workingDirectory = options.workingDirectory.getOrElse(new File(sys.props("user.dir")))
      forkOptionIds.getOrElseUpdate((javaHome, workingDirectory), {
        // Computed before the entry is inserted, so the first pair gets 1 and the second 2, and
        // each pair's event is emitted only once.
        val id = forkOptionIds.size + 1L
        emitter.emit(timestamp, new SbtForkOptions_1_0(id, fileRefs.create(javaHome).value, fileRefs.create(workingDirectory).value))
        id
      })
    }
  }
}
