package com.torronix.develocity.agent.sbt.internal.buildscan.tests

import sbt.Tests
import sbt.protocol.testing.TestResult
import sbt.testing.Event

/**
 * The test results of all runs of one test task so far: a suite's result is the one of its latest run.
 *
 * @param output   the merged output of the runs
 * @param events   the test events of the runs, by top-level suite name
 * @param runCount the number of runs, the first one included
 */
case class TestRunResult(output: Tests.Output, events: Map[String, List[Event]], runCount: Int) {

  def result: TestResult = output.overall

  /** Adds the output of one more run and the events it recorded. */
  def updated(runOutput: Tests.Output, runEvents: Map[String, List[Event]]): TestRunResult = {
    val suites = output.events ++ runOutput.events
    // A run without suite results (nothing to rerun, or a failure before any suite ran) counts by its own overall.
    val results = suites.values.map(_.result) ++ (if (runOutput.events.isEmpty) List(runOutput.overall) else Nil)
    val overall = results.foldLeft(TestResult.Passed: TestResult)(TestRunResult.worst)
    val mergedEvents = runEvents.foldLeft(events) { case (all, (suite, e)) => all.updated(suite, all.getOrElse(suite, Nil) ++ e) }
    TestRunResult(Tests.Output(overall, suites, output.summaries ++ runOutput.summaries), mergedEvents, runCount + 1)
  }
}

object TestRunResult {

  private def rank(result: TestResult): Int = result match {
    case TestResult.Passed => 0
    case TestResult.Failed => 1
    case TestResult.Error => 2
  }

  private def worst(a: TestResult, b: TestResult): TestResult = if (rank(b) > rank(a)) b else a
}
