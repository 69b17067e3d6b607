/*
 * Wires a retrying, build-cached test run into each project configuration. settings replaces
 * executeTests, appends the Develocity report listener and collects the hashed inputs of the test
 * task's cache key. For testOnly and testQuick, one parser captures the raw input text, so the
 * cache-key task and the execution task parse the same text; the execution then carries the user's
 * filters and framework arguments. The run entry points go through whenTestGroupingSet, so a scope
 * without testGrouping fails with a configuration message, while the listener and framework keys
 * fall back quietly. Each result passes through applyFlakyPolicy before it is reported.
 */
package com.torronix.develocity.agent.sbt
package internal
package buildscan.tests

import com.torronix.develocity.agent.sbt.api.configuration.{FlakyTestPolicy, TestRetry}
import com.torronix.develocity.agent.sbt.api.experimental.hash.{Hashable, HashableTask}
import com.torronix.develocity.agent.sbt.internal.cache.{BuildCache2, CacheKeyTasks}
import com.torronix.develocity.agent.sbt.internal.listeners.DvTestReportListener
import java.nio.file.Path
import java.time.Duration
import org.gradle.caching.BuildCacheKey

import sbt.Keys._
import sbt.gradle.develocity.TestRunner
import sbt.internal.util.MessageOnlyException
import sbt.internal.util.complete.Parser
import sbt.nio.FileStamper
import sbt.nio.Keys.{outputFileStamper, outputFileStamps}
import sbt.protocol.testing.TestResult
import sbt.util.{CacheImplicits, Logger}
import sbt.{Tests, _}

object ProjectTasks {

  /**
   * One instance shared by every caller of instance(); the class has no fields, so it can build
   * settings for any number of scopes.
   */
  private val projectTasks = new ProjectTasks

  def instance(): ProjectTasks = projectTasks

  /**
   * This is a setting, not a task, so each scope gets one RetryPlan, built at load time.
   * The report listener and the runner both read that same instance.
   */
  val retryPlan: SettingKey[RetryPlan] = SettingKey("develocityRetryState", "Internal: state of retry runner")
  /** The scoverage measurements of a test run, when the build instruments it. */
  val scoverageDataFile: TaskKey[Option[File]] = TaskKey("develocityScoverageDataFile", "Internal: The scoverage measurements file.")
  /**
   * A task rather than a setting, so the retry configuration is read from the context each time
   * tests run.
   */
  private val testRetryConfigKey: TaskKey[TestRetry] = TaskKey("develocityTestRetryConfiguration", "Internal: Test retry configuration")
  /**
   * The plan from discoverFrameworks; both the report listener and TestRunner receive it.
   */
  private val testFrameworksKey: TaskKey[FrameworkLookup2] = TaskKey("develocityTestFrameworks", "Internal: Discovered test frameworks")
  /**
   * Stamped by content hash through its outputFileStamper setting, so a rebuilt classpath with
   * identical bytes keeps the same cache key.
   */
  private val fullClasspathKey: TaskKey[Seq[Path]] = TaskKey("develocityFullClasspath", "Internal: The full classpath.")
  private val filteredTestsKey: TaskKey[Seq[String]] = TaskKey("develocityFilteredTests", "Internal: The tests selected after applying test filters.")
  /**
   * Yields the test execution with the parsed filters and framework arguments prepended; both the
   * cache key and the run evaluate it from the same captured input.
   */
  private val fullTestExecutionKey: InputKey[Tests.Execution] = InputKey("develocityFullTestExecution", "Internal: Full test execution configuration")

  /**
   * Used when test / testExecution is undefined: no options, not parallel, no tags.
   */
  private val defaultExecution = Tests.Execution(Nil, false, Nil)

  // Parser for the arguments of testOnly-like tasks, based on the stored defined test names.
  private val definedTestNamesLoader: Def.Initialize[State => Parser[(String, (Seq[String], Seq[String]))]] =
    // loadForParser reads the names stored by the last definedTestNames run, so parsing needs no
    // compile; with nothing stored the parser knows no names. The wrapper makes every parse also
    // return the raw text it consumed.
    loadForParser(definedTestNames)((s, i) => Defaults.testOnlyParser(s, i getOrElse Nil))(CacheImplicits.seqFormat(CacheImplicits.StringJsonFormat))(
      parser => state => new InputCapturingParser(parser(state)))
}

class ProjectTasks {

  import ProjectTasks._

  /**
   * testListeners is appended to rather than assigned, so listeners the build already has stay
   * registered, while executeTests is replaced outright.
   */
  def settings(contextAccess: ContextProvider): Seq[Setting[_]] = Seq(
    testRetryConfigKey := contextAccess.context().getConfiguration.testRetry,
    filteredTestsKey := {
      val allTests = testGrouping.?.value
      // Filter and Filters options are flattened into one list of functions; an undefined
      // testExecution gives no filters.
      val filterFunctions = (test / testExecution).?.value.map(_.options.collect {
        case Tests.Filter(filter) => List(filter)
        case Tests.Filters(filters) => filters
      }).getOrElse(Nil).flatten
      // A test stays only if every filter accepts it, so with no filters all tests stay. For
      // example, names a.X and b.Y with one filter accepting names that start with "a" leave a.X.
      // Without testGrouping the result is empty.
      allTests.getOrElse(Nil)
        .flatMap(_.tests.map(_.name))
        .filter(testName => filterFunctions.forall(filter => filter(testName)))
    },
    // Stamp the classpath entries by the hash of their content.
    fullClasspathKey / outputFileStamper := FileStamper.Hash,
    fullClasspathKey := fullClasspath.?.value.getOrElse(Nil).map(_.data.toPath),
    retryPlan := new RetryPlan(() => contextAccess.context().getConfiguration.testRetry),
    testFrameworksKey := discoverFrameworks.value,
    scoverageDataFile := None,
    testListeners ++= createReportListeners(contextAccess).value,
    executeTests := executeTestsWithRetry.value,
    // The inputs that affect the outcome of a test run, from which its cache key is computed.
    test / BuildCache2.cacheKeyComponentsKey ++= whenTestGroupingSet(Def.task(Seq[HashableTask[_]](
      HashableTask(filteredTestsKey.taskValue)(Hashable.seqHashable(Hashable.stringHashable)),
      HashableTask(TaskInputs.of(loadedTestFrameworks).mapTask(_.keys.toSeq.sortBy(_.##)).taskValue)(Hashable.seqHashable(Hashable.testFrameworkHashable)),
      HashableTask((test / testExecution).taskValue)(Hashable.testExecutionHashable),
      HashableTask((fullClasspathKey / outputFileStamps).taskValue)(Hashable.pathStampsHashable),
      HashableTask(TaskInputs.of(testForkedParallel).task.taskValue)(Hashable.booleanHashable),
      HashableTask(javaOptions.taskValue)(Hashable.seqHashable(Hashable.stringHashable)),
      HashableTask(TaskInputs.of(classLoaderLayeringStrategy).task.taskValue)(Hashable.classLoaderLayeringStrategyHashable),
      HashableTask(TaskInputs.of(name).task.taskValue)(Hashable.stringHashable)
    ))).value,
  ) ++ inputTestSettings(testOnly) ++ inputTestSettings(testQuick)

  // The input task runs the tests through the retrying runner with the user's filters and arguments.
  private def inputTestSettings(key: InputKey[Unit]): Seq[Setting[_]] = Seq(
    key := reportTestResult(key).evaluated,
    key / BuildCache2.inputCacheKey := InputTask.createDyn(definedTestNamesLoader)(Def.task {
      (parsed: (String, (Seq[String], Seq[String]))) =>
        parsed match {
          case (in, (selected, _)) =>
            // Only the captured text and the selected names feed the key; the framework options
            // reach it through the execution.
            Def.taskDyn {
              // The raw input captured by InputCapturingParser is fed back through
              // fullTestExecutionKey. The user's arguments therefore reach the hashed execution; its
              // filters are functions, which are not hashed, so the selected tests are hashed too.
              // Different arguments or selections give different keys.
              val execution = (key / fullTestExecutionKey).toTask(in).taskValue
              // The selected names are wrapped in a task so they can be hashed like the other
              // components.
              val selection = Def.task(selected).taskValue
              // The key is returned together with the raw input text it was computed from.
              Def.task((cacheKey(HashableTask(execution)(Hashable.testExecutionHashable),
                HashableTask(selection)(Hashable.seqHashable(Hashable.stringHashable))).value, in))
            }
        }
    }).evaluated,
    key / fullTestExecutionKey := InputTask.createDyn(definedTestNamesLoader)(Def.task {
      // Read outside the parsed function, so the base execution comes from test's scope; undefined
      // falls back to defaultExecution.
      val execution = (test / testExecution).?.value.getOrElse(defaultExecution)
      (parsed: (String, (Seq[String], Seq[String]))) =>
        parsed match {
          // Framework options become a Tests.Argument, and the selected names pass through this
          // key's testFilter.
          case (_, (selected, frameworkOptions)) => applyTestFilters(key)(execution, selected, frameworkOptions)
        }
    }).evaluated,
  )

  // The cache key of an input test task: the components of the test task and the additional ones.
  private def cacheKey(additional: HashableTask[_]*): Def.Initialize[Task[BuildCacheKey]] = Def.taskDyn {
    // The test task's components come first and the additional ones follow, so an input task's key
    // covers every input of the plain test key and more.
    CacheKeyTasks.cacheKeyTask((test / BuildCache2.cacheKeyComponentsKey).value ++ additional).asInstanceOf[Def.Initialize[Task[BuildCacheKey]]]
  }

  /**
   * Unlike the run tasks, a scope without testGrouping falls back to TestPlanBuilder.getPlan
   * instead of the configuration error.
   */
  private def discoverFrameworks = whenTestGroupingSet(
    Def.task {
      val frameworks = loadedTestFrameworks.value
      TestPlanBuilder.buildPlan(testGrouping.value.toList, frameworks.values.toList)
    },
    Def.task(TestPlanBuilder.getPlan)
  )

  /**
   * Without testGrouping no listener is added, instead of failing, because these settings append
   * to testListeners in every scope they reach.
   */
  private def createReportListeners(contextAccess: ContextProvider) = whenTestGroupingSet[List[TestReportListener]](
    Def.task {
      val retryState = retryPlan.value
      val frameworks = testFrameworksKey.value
      val config = configuration.value
      val projectRef = thisProjectRef.value
      // Task and extra axes are Zero, so whichever test task of this configuration runs, its
      // events carry this one scope.
      val scope = Scope(Select(projectRef), Select(config: ConfigKey), Zero, Zero)
      val listener = new DvTestReportListener(contextAccess, frameworks, retryState, scope)
      List[TestReportListener](listener)
    },
    Def.task(List.empty[TestReportListener])
  )

  private def executeTestsWithRetry = whenTestGroupingSet {
    Def.taskDyn {
      val retryConfiguration = testRetryConfigKey.value
      val logger = streams.value.log
      val startTime = System.currentTimeMillis()
      // The flaky policy is applied after the cache step, so a restored result that passed only
      // after retries is judged by the current configuration, because the stored form keeps the
      // run count.
      BuildCache2.cached(
        test / BuildCache2.cacheKey,
        Def.taskDyn {
          val listeners = testListeners.value
          val execution = (test / testExecution).?.value.getOrElse(defaultExecution)
          val frameworks = testFrameworksKey.value
          val config = configuration.value
          // Warns before the run, since without the listener the run proceeds unreported.
          warnIfListenerMissing(listeners, logger)
          TestRunner.run(config / test, execution, retryConfiguration, frameworks)
        },
        Duration.ofMillis(System.currentTimeMillis() - startTime),
        isPassed,
        ScoverageSupport.ScoverageSetting
      ).map(report => applyFlakyPolicy(report, retryConfiguration, logger))
    }
  }

  private def reportTestResult(key: InputKey[Unit]) = Def.inputTask {
    val s = streams.value
    val resultLogger = testResultLogger.value
    val scopedKey = resolvedScoped.value
    val currentState = state.value
    val retryConfiguration = testRetryConfigKey.value
    val report = cachedTestRun(key).evaluated
    // The key is shown in the form the current state displays it, for the result logger's
    // messages.
    val shownKey = Project.showContextKey(currentState).show(scopedKey)
    // With the Fail policy, a pass that needed retries reaches the logger as Failed.
    val output = applyFlakyPolicy(report, retryConfiguration, s.log)
    resultLogger.run(currentState.log, output, shownKey)
  }

  private def cachedTestRun(key: InputKey[_]) = {
    val startTime = System.currentTimeMillis()
    BuildCache2.cachedInput(
      key / BuildCache2.inputCacheKey,
      InputTask.createDyn(Def.toIParser(key / fullTestExecutionKey))(Def.task {
        val listeners = testListeners.value
        val frameworks = testFrameworksKey.value
        val s = streams.value
        (execution: Task[Tests.Execution]) =>
          // Checked inside the function, so a scope without testGrouping fails only when the input
          // task runs.
          whenTestGroupingSet {
            warnIfListenerMissing(listeners, s.log)
            Def.taskDyn {
              TestRunner.run(key, execution.value, testRetryConfigKey.value, frameworks)
            }
          }
      }),
      Duration.ofMillis(System.currentTimeMillis() - startTime),
      isPassed,
      ScoverageSupport.ScoverageSetting
    )
  }

  // Runs `ifConfigured` when `testGrouping` is defined in the current scope, `ifNot` otherwise.
  private def whenTestGroupingSet[T](ifConfigured: => Def.Initialize[Task[T]], ifNot: => Def.Initialize[Task[T]]): Def.Initialize[Task[T]] =
    // .? turns an undefined testGrouping into None rather than a load error; both branches are
    // by-name, so only the chosen one is built.
    Def.taskDyn {
      testGrouping.?.value match {
        case Some(_) => ifConfigured
        case None => ifNot
      }
    }

  private def whenTestGroupingSet[T](ifConfigured: => Def.Initialize[Task[T]]): Def.Initialize[Task[T]] =
    // The default branch for scopes without testGrouping is the configuration error.
    whenTestGroupingSet(ifConfigured, notConfiguredError[T])

  private def notConfiguredError[T]: Def.Initialize[Task[T]] = Def.task {
    val key = resolvedScoped.value
    val s = state.value
    val shownKey = Project.showContextKey(s).show(key)
    // MessageOnlyException makes sbt print only the message, without a stack trace.
    throw new MessageOnlyException(
      s"""The task `$shownKey` is not fully configured.
         |Refer to sbt's documentation to complete its setup.""".stripMargin)
  }

  private def applyFlakyPolicy(report: TestRunResult, retryConfiguration: TestRetry, logger: Logger): Tests.Output = {
    val policy = retryConfiguration.flakyTestPolicy
    // A pass is flaky when it took more than one run; runCount 1 means the first run passed. For
    // example, Passed with runCount 3 under Fail becomes Failed. A failed or errored result is
    // returned unchanged.
    if (report.result == TestResult.Passed && report.runCount != 1) {
      policy match {
        case FlakyTestPolicy.DoNotFail =>
          logger.warn("All tests passed after retry, indicating that some tests are flaky.")
          report.output
        case FlakyTestPolicy.Fail =>
          logger.error("All tests passed after retry, indicating that some tests are flaky.")
          logger.error("This build is configured to reject flaky tests.")
          val output = report.output
          // Only the overall result changes; the per-suite results still read as passed.
          output.copy(overall = TestResult.Failed)
      }
    } else {
      report.output
    }
  }

  /**
   * Compares the merged overall result, so a run that passed after retries counts as passed.
   */
  private def isPassed(report: TestRunResult): Boolean = report.result == TestResult.Passed

  private def warnIfListenerMissing(listeners: Seq[TestReportListener], logger: Logger) = {
    def isDvListener(x:TestReportListener):Boolean = x.isInstanceOf[DvTestReportListener]
    // Only a DvTestReportListener counts: it is the listener built with the retry plan, so without
    // one the runner gets no test events to retry from.
    if (!listeners.exists(isDvListener)) {
      logger.warn("Couldn't find Develocity test listener in the list of registered listeners.\n" +
        "Test events won't be reported and test won't be retried.\n" +
        "Check that `testListeners` is not directly assigned in your build. You can append your reporter with += instead.")
    }
  }

  /**
   * Prepends the parsed test filters and framework arguments to the options of the execution.
   */
  private def applyTestFilters(key: Scoped)(exec: Tests.Execution, parsedFilters: Seq[String], parsedArgs: Seq[String]) =
    Def.task {
      val filterFunc = (key / testFilter).value
      // The parsed filters and the arguments go in front of the existing options. For testOnly a.*
      // -- -v this gives Filters from testFilter applied to a.*, then Argument(-v), then the
      // execution's own options.
      exec.copy(options = Tests.Filters(filterFunc(parsedFilters)) +: Tests.Argument(parsedArgs: _*) +: exec.options)
    }
}
