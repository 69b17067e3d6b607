/*
 * Runs a project's tests through sbt's standard test-group task, then keeps rerunning failing
 * tests in a chain of dynamic tasks until the retry plan reports Canceled or Skipped or the
 * accumulated result passes. The public run reads the settings and the compile analysis, and hands
 * the first round's output to the private run. The private run merges each round's output into a
 * TestRunResult and narrows the groups to retry candidates for the next round. Every round goes
 * through doRun, which closes the test class loader and chains the next step. The settings are
 * rescoped to the calling key's configuration and task.
 */
package sbt.gradle.develocity

import com.torronix.develocity.agent.sbt.api.configuration.TestRetry
import com.torronix.develocity.agent.sbt.internal.buildscan.tests.EventFilter.isFailure
import com.torronix.develocity.agent.sbt.internal.buildscan.tests.FrameworkKind.{ClassBased, SuiteBased}
import com.torronix.develocity.agent.sbt.internal.buildscan.tests.RetryPlan.{Canceled, Failures, Skipped}
import com.torronix.develocity.agent.sbt.internal.buildscan.tests.{FrameworkLookup, ProjectTasks, ResultProvider, TestRunResult}
import sbt.Def.Initialize
import sbt.Defaults.allTestGroupsTask
import sbt.Tests.{Execution, Group, InProcess, Output}
import sbt._
import sbt.internal.inc.{APIs, Analysis}
import sbt.internal.inc.classpath.ClasspathFilter
import sbt.protocol.testing.TestResult
import sbt.std.{FullInstance, TaskStreams}
import sbt.testing.Framework
import sbt.util.Logger
import xsbti.api.ClassLike

object TestRunner {

  /**
   * Decided for each test class by retryMode: skip the class, rerun its whole suite, or rerun only
   * the failed cases.
   */
  private sealed trait RetryMode
  private case object NoRetry extends RetryMode
  private case object TestCaseRetry extends RetryMode
  private case object TestClassRetry extends RetryMode

  // returns a task aggregating the test results of executing the tests,
  // the tests are run via sbt.Defaults.allTestGroupsTask
  def run(
    key: Def.ScopedKey[_],
    execution: Execution,
    retryConfig: TestRetry,
    frameworks: FrameworkLookup): Initialize[Task[TestRunResult]] = {
    // taskDyn is needed because the task that follows the first round (the retry loop) can only be
    // built from that round's output.
    Def.taskDyn {
      val project = Keys.thisProject.value
      val classLoaderLayeringStrategy = Keys.classLoaderLayeringStrategy.value
      val javaOptions = Keys.javaOptions.value
      val forkedParallelExecution = Keys.testForkedParallel.value
      val fullClasspath = Keys.fullClasspath.value
      val testGrouping = Keys.testGrouping.value
      val testLoader = Keys.testLoader.value
      val loadedTestFrameworks = Keys.loadedTestFrameworks.value
      val streams = Keys.streams.value
      val analysis = Keys.compile.value
      // Looks up a class's compiled API by name and module flag; retryMode uses it for the class
      // name and annotations. Without an Analysis, every lookup gets the same empty class API.
      val getApi: (String, Boolean) => ClassLike = analysis match {
        case analysis0: Analysis =>
          (name, isModule) => {
            val companions = analysis0.apis.internalAPI(name).api()
            if (isModule) companions.objectApi() else companions.classApi()
          }
        case _ => (_, _) => APIs.emptyAnalyzedClass.api().classApi()
      }
      doRun(streams, loadedTestFrameworks, testLoader, testGrouping,
        execution, fullClasspath, forkedParallelExecution,
        javaOptions, classLoaderLayeringStrategy, projectId = s"${project.id} / ") {
          // The first round starts from ResultProvider.empty, so nothing has been accumulated yet.
          tests => run(tests, ResultProvider.empty, key, execution, retryConfig, getApi, frameworks)
        }
    }.mapReferenced(Def.mapScope(_.copy(config = key.scope.config, task = Select(key.key))))
  }

  // reruns the failed tests until the retry plan is canceled or skipped, or the tests pass
  private def run(
    output: Output,
    previousResult: TestRunResult,
    key: Def.ScopedKey[_],
    execution: Execution,
    retryConfig: TestRetry,
    getApi: (String, Boolean) => ClassLike,
    frameworks: FrameworkLookup): Initialize[Task[TestRunResult]] = {
    // Each call is one round; the next round is built inside doRun's continuation, so rounds run
    // one after another and each depends on the previous output.
    Def.taskDyn {
      val project = Keys.thisProject.value
      val classLoaderLayeringStrategy = Keys.classLoaderLayeringStrategy.value
      val javaOptions = Keys.javaOptions.value
      val forkedParallelExecution = Keys.testForkedParallel.value
      val fullClasspath = Keys.fullClasspath.value
      val testLoader = Keys.testLoader.value
      val loadedTestFrameworks = Keys.loadedTestFrameworks.value
      val streams = Keys.streams.value
      val testGrouping = Keys.testGrouping.value
      val retryPlan = ProjectTasks.retryPlan.value
      val status = retryPlan.status
      status match {
        // No further run: the plan is marked skipped, and the result is the previous one merged
        // with this output and the status's value.
        case _: Canceled | _: Skipped =>
          retryPlan.markSkipped()
          FullInstance.pure(() => {
            previousResult.updated(output, status.value)
          })
        case Failures(failures) =>
          // Failures are merged before the check, so a test that failed in one round and passed in
          // the next can make the whole result Passed and end the loop.
          val updatedPreviousResult = previousResult.updated(output, failures)
          if (updatedPreviousResult.result == TestResult.Passed) {
            retryPlan.markSkipped()
            FullInstance.pure(() => {
              updatedPreviousResult
            })
          } else {
            // Flattens the suite-to-events map into one (suite, event) pair per failure event;
            // non-failure events are dropped.
            val failedTests = for {
              (suite, events) <- failures.toList
              event <- events
              if isFailure(event)
            } yield suite -> event
            // Narrows the configured groups to the failed suites that pass the filters, with
            // selectors that target only what should rerun.
            val candidates = filterGroups(failedTests, testGrouping, retryConfig.classesFilter, retryConfig.classRetryFilter, getApi, frameworks)
            doRun(streams, loadedTestFrameworks, testLoader, candidates,
              execution, fullClasspath, forkedParallelExecution,
              javaOptions, classLoaderLayeringStrategy, projectId = s"${project.id} / ") {
                // Recurses with the merged result, so each later round adds to the totals of all
                // earlier rounds.
                newOutput => run(newOutput, updatedPreviousResult, key, execution, retryConfig, getApi, frameworks)
              }
          }
      }
    }
  }

  /**
   * Debug listing of each group with its run policy, its tests and their selectors.
   */
  private def logTestGroups(log: Logger, groups: Seq[Group]): Unit = {
    log.debug("Develocity test runner will run the following test groups:")
    groups.foreach { group =>
      log.debug(s" - ${group.name} (${if (group.runPolicy == InProcess) "in process" else "forked"}):")
      group.tests.foreach { test =>
        log.debug(s"    - $test${if (test.explicitlySpecified) " (explicitly specified)" else ""}")
        test.selectors.foreach(selector => log.debug(s"      - $selector"))
      }
    }
  }

  /**
   * Shared by the first round and every retry: builds sbt's group task, then flattens the
   * continuation's task so the caller gets a single task.
   */
  private def doRun[T](
    streams: TaskStreams[Def.ScopedKey[_]],
    loadedTestFrameworks: Map[TestFramework, Framework],
    testLoader: ClassLoader,
    groups: Seq[Group],
    testExecution: Execution,
    fullClasspath: Def.Classpath,
    forkedParallelExecution: Boolean,
    javaOptions: Seq[String],
    classLoaderLayeringStrategy: ClassLoaderLayeringStrategy,
    projectId: String)(andThen: Output => Initialize[Task[T]]): Initialize[Task[T]] = {
    val allTestsTask = allTestGroupsTask(streams, loadedTestFrameworks, testLoader, groups,
      testExecution, fullClasspath, forkedParallelExecution, javaOptions,
      classLoaderLayeringStrategy, projectId)
    // andFinally closes the loader whether the run succeeds or fails. The groups are logged after
    // the run, just before the continuation.
    FullInstance.flatten(FullInstance.map(allTestsTask.andFinally(closeClassLoader(testLoader)), (output: Output) => {
      logTestGroups(streams.log, groups)
      andThen(output)
    }))
  }

  /**
   * Closes loaders that are AutoCloseable or a ClasspathFilter; any other loader is left open.
   */
  private def closeClassLoader(loader: ClassLoader): Unit = {
    loader match {
      case a: AutoCloseable => a.close()
      case f: ClasspathFilter => f.close()
      case _ =>
    }
  }

  // determines whether the given test is a retry candidate and which selectors are rerun:
  // - none if the class filter rejects the test class
  // - the whole suite if the class retry filter accepts the test class
  // - otherwise the selectors of the failed test cases
  private def retryCandidate(
    test: TestDefinition,
    failures: Map[String, List[(String, sbt.testing.Event)]],
    getApi: (String, Boolean) => ClassLike,
    filter: (String, List[String]) => Boolean,
    classRetryFilter: (String, List[String]) => Boolean,
    frameworks: FrameworkLookup): Option[TestDefinition] = {
    // failures(test.name) cannot miss: filterGroups calls this only for tests whose name is a key
    // of that map.
    val retrySelectors: Option[List[sbt.testing.Selector]] = retryMode(test, getApi, filter, classRetryFilter) match {
      case NoRetry => None
      // A SuiteSelector reruns every test in the class, not just the failed ones.
      case TestClassRetry => Some(List(new sbt.testing.SuiteSelector))
      case TestCaseRetry => Some(failures(test.name).map(s => adaptSelector(test, frameworks, s._2.selector())))
    }
    retrySelectors.map {
      selectors =>
        // Marked explicitly specified and given only the chosen selectors, so the rerun is limited
        // to them.
        new sbt.TestDefinition(
          /*name = */ test.name,
          /*fingerprint = */ test.fingerprint,
          /*explicitlySpecified = */ true,
          /*selectors = */ selectors.toArray
        )
    }
  }

  // test selectors of suite- or class-based frameworks are made relative to the suite name
  private def adaptSelector(test: TestDefinition, frameworks: FrameworkLookup, selector: sbt.testing.Selector): sbt.testing.Selector =
    (frameworks.kindOf(test.name), selector) match {
      // Example: for suite "a.B", the failed selector "a.B.works" becomes "works". Other framework
      // kinds or selector types pass through unchanged.
      case (SuiteBased | ClassBased, selector: sbt.testing.TestSelector) =>
        new sbt.testing.TestSelector(selector.testName().stripPrefix(s"${test.name}."))
      case _ => selector
    }

  private def filterGroups(
    failures: List[(String, sbt.testing.Event)],
    groups: Seq[Tests.Group],
    filter: (String, List[String]) => Boolean,
    classRetryFilter: (String, List[String]) => Boolean,
    getApi: (String, Boolean) => ClassLike,
    frameworks: FrameworkLookup): Seq[Tests.Group] = {
    // Groups the pairs by suite name; each value keeps its (suite, event) pairs for
    // retryCandidate.
    val failuresBySuite = failures.groupBy(_._1)
    val failedSuiteNames = failuresBySuite.keySet
    groups
      .flatMap { group =>
        val testsWithFailures = for {
          test <- group.tests
          if failedSuiteNames.contains(test.name)
          failedTestSelector <- retryCandidate(test, failuresBySuite, getApi, filter, classRetryFilter, frameworks)
        } yield failedTestSelector
        // A group with no candidates is dropped; a kept group keeps its name, run policy and tags.
        if (testsWithFailures.isEmpty) None
        else Some(Tests.Group(group.name, testsWithFailures, group.runPolicy, group.tags))
      }
  }

  private def retryMode(test: TestDefinition, getApi: (String, Boolean) => ClassLike, filter: (String, List[String]) => Boolean, classRetryFilter: (String, List[String]) => Boolean): RetryMode = {
    val api =
      test.fingerprint match {
        // Both fingerprint kinds carry isModule, which chooses the object API over the class API.
        case f: sbt.testing.AnnotatedFingerprint => getApi(test.name, f.isModule)
        case f: sbt.testing.SubclassFingerprint => getApi(test.name, f.isModule)
      }
    // names of all annotations of the test class
    val annotations = xsbt.api.Discovery.findAnnotations(api.annotations, annotationName => true).toList
    // The class filter is checked first, so a class it rejects is never rerun, even if
    // classRetryFilter accepts it.
    if (!filter(api.name(), annotations)) NoRetry
    else if (classRetryFilter(api.name(), annotations)) TestClassRetry
    else TestCaseRetry
  }
}
