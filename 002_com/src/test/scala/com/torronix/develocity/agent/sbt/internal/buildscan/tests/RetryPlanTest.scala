/*
 * Tests RetryPlan, which gathers test events per suite and, each time its status is read, answers
 * Failures, Skipped or Canceled. It also tests ResultProvider, which merges successive test
 * outputs.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan.tests

import com.torronix.develocity.agent.sbt.api.configuration.TestRetry
import com.torronix.develocity.agent.sbt.internal.buildscan.tests.RetryPlan.{Canceled, Failures, Skipped}
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test
import sbt.Tests
import sbt.protocol.testing.{TestResult => Result}
import sbt.testing.{Event, Fingerprint, OptionalThrowable, Selector, Status, SuiteSelector}

class RetryPlanTest {

  /**
   * A suite-level event for a.Spec with no throwable and an unknown duration; only its status
   * varies.
   */
  private def event(outcome: Status): Event = new Event {
    override def fullyQualifiedName(): String = "a.Spec"
    override def fingerprint(): Fingerprint = null
    override def selector(): Selector = new SuiteSelector
    override def status(): Status = outcome
    override def throwable(): OptionalThrowable = new OptionalThrowable()
    override def duration(): Long = -1
  }

  private def plan(maxRetries: Int, maxFailures: Int) =
    new RetryPlan(() => TestRetry.default.withMaxRetries(maxRetries).withMaxFailures(maxFailures))

  @Test def retriesUntilMaxRetriesThenSkipsAndStartsOverAfterMarkSkipped(): Unit = {
    val p = plan(2, 0)
    val (failed, passed) = (event(Status.Failure), event(Status.Success))
    p.record(failed, "a.Spec")
    p.record(passed, "a.Spec")
    // each decision hands over the events recorded since the previous one
    assertEquals(Failures(Map("a.Spec" -> List(failed, passed))), p.status)
    assertEquals(Failures(Map.empty), p.status)
    // With maxRetries 2 the third read gives Skipped, with no events; markSkipped then lets the
    // plan start over with Failures.
    assertEquals(Skipped(Map.empty), p.status)
    p.markSkipped()
    assertEquals(Failures(Map.empty), p.status)
  }

  @Test def cancelsWhenFailuresExceedMaxFailuresAndZeroTurnsTheCheckOff(): Unit = {
    val limited = plan(2, 1)
    limited.record(event(Status.Failure), "a.Spec")
    assertTrue(limited.status.isInstanceOf[Failures])
    limited.record(event(Status.Error), "a.Spec")
    limited.record(event(Status.Failure), "b.Spec")
    limited.record(event(Status.Skipped), "b.Spec")
    // After a Failure, an Error and another Failure, over the limit of 1, status is Canceled
    // holding both suites' events.
    assertEquals(Set("a.Spec", "b.Spec"), limited.status.asInstanceOf[Canceled].value.keySet)
    // With maxFailures 0, five failures still give Failures: zero turns the check off.
    val unlimited = plan(2, 0)
    (1 to 5).foreach(_ => unlimited.record(event(Status.Failure), "a.Spec"))
    assertTrue(unlimited.status.isInstanceOf[Failures])
  }

  @Test def mergedResultTakesEachSuitesLatestRun(): Unit = {
    def output(overall: Result, suites: (String, Result)*) =
      Tests.Output(overall, suites.map { case (name, r) => name -> new sbt.SuiteResult(r, 0, 0, 0, 0, 0, 0, 0) }.toMap, Nil)
    val first = ResultProvider.empty.updated(output(Result.Failed, "a.Spec" -> Result.Failed, "b.Spec" -> Result.Passed), Map.empty)
    assertEquals(Result.Failed, first.result)
    // a rerun without groups leaves the failure
    assertEquals(Result.Failed, first.updated(output(Result.Passed), Map.empty).result)
    // Rerunning only a.Spec, now passed, replaces its earlier result while b.Spec keeps its pass,
    // so the merge passes and counts two runs.
    val retried = first.updated(output(Result.Passed, "a.Spec" -> Result.Passed), Map.empty)
    assertEquals((Result.Passed, 2), (retried.result, retried.runCount))
  }
}
