package com.torronix.develocity.agent.sbt
package internal
package buildscan.tests

import com.torronix.develocity.agent.sbt.api.configuration.{FlakyTestPolicy, TestRetry}
import com.torronix.develocity.agent.sbt.internal.listeners.DvTestReportListener

import sbt.Keys._
import sbt.gradle.develocity.TestRunner
import sbt.internal.util.MessageOnlyException
import sbt.internal.util.complete.Parser
import sbt.protocol.testing.TestResult
import sbt.util.{CacheImplicits, Logger}
import sbt.{Tests, _}

object ProjectTasks {

  private val projectTasks = new ProjectTasks

  def instance(): ProjectTasks = projectTasks

  /**
   * This is a setting, not a task, so each scope gets one RetryPlan, built at load time.
   * The report listener and the runner both read that same instance.
   */
  val retryPlan: SettingKey[RetryPlan] = SettingKey("develocityRetryState", "Internal: state of retry runner")
  /** The scoverage measurements of a test run, when the build instruments it. */
  val scoverageDataFile: TaskKey[Option[File]] = TaskKey("develocityScoverageDataFile", "Internal: The scoverage measurements file.")
  private val testRetryConfigKey: TaskKey[TestRetry] = TaskKey("develocityTestRetryConfiguration", "Internal: Test retry configuration")
  private val testFrameworksKey: TaskKey[FrameworkLookup2] = TaskKey("develocityTestFrameworks", "Internal: Discovered test frameworks")

  /**
   * This is used when testExecution is undefined: no options, not parallel, no tags.
   */
  private val defaultExecution = Tests.Execution(Nil, false, Nil)

  // Parser for the arguments of testOnly-like tasks, based on the stored defined test names.
  private val definedTestNamesLoader: Def.Initialize[State => Parser[(Seq[String], Seq[String])]] =
    // If no defined test names are stored, the parser is built from an empty list and offers no
    // completions.
    loadForParser(definedTestNames)((s, i) => Defaults.testOnlyParser(s, i getOrElse Nil))(CacheImplicits.seqFormat(CacheImplicits.StringJsonFormat))
}

class ProjectTasks {

  import ProjectTasks._

  def settings(contextAccess: ContextProvider): Seq[Setting[_]] = Seq(
    testRetryConfigKey := contextAccess.context().getConfiguration.testRetry,
    retryPlan := new RetryPlan(() => contextAccess.context().getConfiguration.testRetry),
    testFrameworksKey := discoverFrameworks.value,
    scoverageDataFile := None,
    testListeners ++= createReportListeners(contextAccess).value,
    executeTests := executeTestsWithRetry.value,
  ) ++ inputTestSettings(testOnly) ++ inputTestSettings(testQuick)

  // The input task runs the tests through the retrying runner with the user's filters and arguments.
  private def inputTestSettings(key: InputKey[Unit]): Seq[Setting[_]] = Seq(
    key := reportTestResult(key).evaluated
  )

  private def discoverFrameworks = whenTestGroupingSet(
    Def.task {
      val frameworks = loadedTestFrameworks.value
      TestPlanBuilder.buildPlan(testGrouping.value.toList, frameworks.values.toList)
    },
    Def.task(TestPlanBuilder.getPlan)
  )

  private def createReportListeners(contextAccess: ContextProvider) = whenTestGroupingSet[List[TestReportListener]](
    Def.task {
      val retryState = retryPlan.value
      val frameworks = testFrameworksKey.value
      val config = configuration.value
      val projectRef = thisProjectRef.value
      // The listener scope is narrowed to this project and configuration, with Zero for task and
      // extra.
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
      val listeners = testListeners.value
      val execution = (test / testExecution).?.value.getOrElse(defaultExecution)
      val frameworks = testFrameworksKey.value
      val config = configuration.value
      warnIfListenerMissing(listeners, logger)
      val run = TestRunner.run(config / test, execution, retryConfiguration, frameworks)
      Def.task(applyFlakyPolicy(run.value, retryConfiguration, logger))
    }
  }

  private def reportTestResult(key: InputKey[Unit]) = Def.inputTaskDyn {
    val (selected, frameworkOptions) = definedTestNamesLoader.parsed
    val execution = applyTestFilters(key)((test / testExecution).?.value.getOrElse(defaultExecution), selected, frameworkOptions)
    Def.taskDyn {
      val s = streams.value
      val resultLogger = testResultLogger.value
      val scopedKey = resolvedScoped.value
      val currentState = state.value
      val retryConfiguration = testRetryConfigKey.value
      val listeners = testListeners.value
      val frameworks = testFrameworksKey.value
      val exec = execution.value
      warnIfListenerMissing(listeners, s.log)
      val run = whenTestGroupingSet(TestRunner.run(key, exec, retryConfiguration, frameworks))
      Def.task {
        val shownKey = Project.showContextKey(currentState).show(scopedKey)
        val output = applyFlakyPolicy(run.value, retryConfiguration, s.log)
        resultLogger.run(currentState.log, output, shownKey)
      }
    }
  }

  // Runs `ifConfigured` when `testGrouping` is defined in the current scope, `ifNot` otherwise.
  private def whenTestGroupingSet[T](ifConfigured: => Def.Initialize[Task[T]], ifNot: => Def.Initialize[Task[T]]): Def.Initialize[Task[T]] =
    Def.taskDyn {
      // testGrouping is read optionally because it is undefined in scopes where testing is not set
      // up.
      testGrouping.?.value match {
        case Some(_) => ifConfigured
        case None => ifNot
      }
    }

  private def whenTestGroupingSet[T](ifConfigured: => Def.Initialize[Task[T]]): Def.Initialize[Task[T]] =
    // Scopes without testGrouping fail with a message here instead of falling back to a default.
    whenTestGroupingSet(ifConfigured, notConfiguredError[T])

  private def notConfiguredError[T]: Def.Initialize[Task[T]] = Def.task {
    val key = resolvedScoped.value
    val s = state.value
    val shownKey = Project.showContextKey(s).show(key)
    throw new MessageOnlyException(
      s"""The task `$shownKey` is not fully configured.
         |Refer to sbt's documentation to complete its setup.""".stripMargin)
  }

  private def applyFlakyPolicy(report: TestRunResult, retryConfiguration: TestRetry, logger: Logger): Tests.Output = {
    val policy = retryConfiguration.flakyTestPolicy
    // A passed report with any run count other than one means some tests only passed on a retry,
    // so it is treated as flaky.
    if (report.result == TestResult.Passed && report.runCount != 1) {
      policy match {
        case FlakyTestPolicy.DoNotFail =>
          logger.warn("All tests passed after retry, indicating that some tests are flaky.")
          report.output
        case FlakyTestPolicy.Fail =>
          logger.error("All tests passed after retry, indicating that some tests are flaky.")
          logger.error("This build is configured to reject flaky tests.")
          val output = report.output
          // Only the overall result is forced to Failed. The per-suite results in the report stay
          // as they were.
          output.copy(overall = TestResult.Failed)
      }
    } else {
      report.output
    }
  }

  private def warnIfListenerMissing(listeners: Seq[TestReportListener], logger: Logger) = {
    def isDvListener(x:TestReportListener):Boolean = x.isInstanceOf[DvTestReportListener]
    // The Develocity listener is only appended with ++=. A build that assigns testListeners with
    // := drops it, and then events are not reported and no retry happens.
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
      // The user's filters and then the framework arguments are placed ahead of the options
      // already in the execution.
      exec.copy(options = Tests.Filters(filterFunc(parsedFilters)) +: Tests.Argument(parsedArgs: _*) +: exec.options)
    }
}
