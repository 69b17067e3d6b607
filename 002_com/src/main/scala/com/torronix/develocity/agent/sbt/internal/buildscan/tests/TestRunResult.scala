package com.torronix.develocity.agent.sbt.internal.buildscan.tests

import sbt.{SuiteResult, Tests}
import sbt.protocol.testing.TestResult
import sbt.testing.{Event, Status}
import sjsonnew.JsonFormat

import scala.collection.immutable.ListMap

/**
 * The test results of all runs of one test task so far: a suite run again counts each of its tests by the latest run that
 * ran it, so a test that a rerun left out (and reported as ignored) keeps its earlier outcome.
 *
 * @param output   the merged output of the runs
 * @param events   the test events of the runs, by top-level suite name
 * @param runCount the number of runs, the first one included
 */
case class TestRunResult(output: Tests.Output, events: Map[String, List[Event]], runCount: Int) {

  def result: TestResult = output.overall

  /** Adds the output of one more run and the events it recorded. */
  def updated(runOutput: Tests.Output, runEvents: Map[String, List[Event]]): TestRunResult = {
    val mergedEvents = runEvents.foldLeft(events) { case (all, (suite, e)) => all.updated(suite, all.getOrElse(suite, Nil) ++ e) }
    val suites = output.events ++ runOutput.events.map { case (suite, result) =>
      suite -> (if (output.events.contains(suite) && mergedEvents.contains(suite)) SuiteResult(TestRunResult.latestOutcomes(mergedEvents(suite))) else result)
    }
    // A run without suite results (nothing to rerun, or a failure before any suite ran) counts by its own overall.
    val results = suites.values.map(_.result) ++ (if (runOutput.events.isEmpty) List(runOutput.overall) else Nil)
    val overall = results.foldLeft(TestResult.Passed: TestResult)(TestRunResult.worst)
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

  /**
   * The latest event of each test, where an ignored one does not replace an earlier outcome. Tests are told apart by
   * the text of their selectors (a selector's equals compares its strings by reference).
   */
  private def latestOutcomes(events: List[Event]): Seq[Event] =
    events.foldLeft(ListMap.empty[(String, String), Event]) { (latest, event) =>
      val test = (event.fullyQualifiedName, event.selector.toString)
      if (event.status == Status.Ignored && latest.contains(test)) latest else latest.updated(test, event)
    }.values.toSeq

  /**
   * The JSON form of a result kept in the build cache: the results and counts of the output, and the run count. Test
   * events and the throwables of a suite are not kept.
   */
  implicit val jsonFormat: JsonFormat[TestRunResult] = {
    import sbt.protocol.testing.codec.JsonProtocol._
    implicit val suiteFormat: JsonFormat[SuiteResult] = projectFormat[SuiteResult, (TestResult, Int, Int, Int, Int, Int, Int, Int)](
      r => (r.result, r.passedCount, r.failureCount, r.errorCount, r.skippedCount, r.ignoredCount, r.canceledCount, r.pendingCount),
      t => new SuiteResult(t._1, t._2, t._3, t._4, t._5, t._6, t._7, t._8))
    implicit val summaryFormat: JsonFormat[Tests.Summary] =
      projectFormat[Tests.Summary, (String, String)](s => (s.name, s.summaryText), t => Tests.Summary(t._1, t._2))
    projectFormat[TestRunResult, (TestResult, Map[String, SuiteResult], Seq[Tests.Summary], Int)](
      r => (r.output.overall, r.output.events, r.output.summaries.toSeq, r.runCount),
      t => TestRunResult(Tests.Output(t._1, t._2, t._3), Map.empty, t._4))
  }
}
