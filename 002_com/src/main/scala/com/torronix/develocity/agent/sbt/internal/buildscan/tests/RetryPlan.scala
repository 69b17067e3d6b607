package com.torronix.develocity.agent.sbt.internal.buildscan.tests

import com.torronix.develocity.agent.sbt.internal.buildscan.tests.RetryPlan._
import com.torronix.develocity.agent.sbt.api.configuration.TestRetry
import sbt.testing.Event

import scala.collection.mutable.{ListBuffer, Map => MutableMap}

class RetryPlan(configuration: () => TestRetry) {

  // immutable state, resolved on first use
  private lazy val retryConfiguration: TestRetry = configuration()

  // mutable state
  private var attempts = 0
  private var failureCount = 0
  private val suiteEvents = MutableMap.empty[String, ListBuffer[Event]]

  /**
   * The attempt is counted before the checks, so with maxRetries = 2 the third call returns
   * Skipped. That check wins when both limits are exceeded. Every outcome drains the
   * recorded events.
   */
  def status: Status = synchronized {
    attempts += 1
    if (attempts > retryConfiguration.maxRetries)
      Skipped(takeEventsBySuite())
    else if (retryConfiguration.maxFailures > 0 && failureCount > retryConfiguration.maxFailures)
      // A maxFailures of 0 or less turns this check off. Failures must exceed the limit, so
      // maxFailures = 3 needs 4 failures since the previous decision.
      Canceled(takeEventsBySuite())
    else
      Failures(takeEventsBySuite())
  }

  def record(event: Event, topLevelSuiteName: String): Unit = synchronized {
    if (EventFilter.isFailure(event)) {
      failureCount += 1
    }

    suiteEvents.getOrElseUpdate(topLevelSuiteName, ListBuffer.empty) += event
  }

  /**
   * Ends the current run: only the counters restart; events recorded since the last decision are kept.
   */
  def markSkipped(): Unit = synchronized {
    attempts = 0
    failureCount = 0
  }

  private def takeEventsBySuite(): Map[String, List[Event]] = {
    val r = suiteEvents.map { case (suite, events) => suite -> events.toList }.toMap
    suiteEvents.clear()

    // Resetting here makes each decision count only the failures recorded since the previous one.
    failureCount = 0
    r
  }
}

object RetryPlan {

  /** @param value Test events recorded since the previous decision, grouped by top-level suite name.
    */
  sealed trait Status {
    def value: Map[String, List[Event]]
  }
  case class Failures(value: Map[String, List[Event]]) extends Status
  case class Canceled(value: Map[String, List[Event]]) extends Status
  case class Skipped(value: Map[String, List[Event]]) extends Status
}
