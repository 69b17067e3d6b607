package com.torronix.develocity.agent.sbt.internal.capture.tests

import com.torronix.develocity.agent.sbt.internal.ContextAccess
import com.torronix.develocity.agent.sbt.internal.capture.tests.TestRetryTracker._
import com.torronix.develocity.agent.sbt.api.configuration.TestRetryConfiguration
import sbt.testing.Event

import scala.collection.mutable.{ListBuffer, Map => MutableMap}

class TestRetryTracker(contextAccess: ContextAccess) {

  // immutable state, resolved on first use; falls back to the default configuration without a context
  private lazy val retryConfiguration: TestRetryConfiguration =
    contextAccess.context
      .map(_.getConfiguration.testRetryConfiguration())
      .getOrElse(TestRetryConfiguration.apply())

  // mutable state
  private var attempts = 0
  private var failureCount = 0
  private val suiteEvents = MutableMap.empty[String, ListBuffer[Event]]

  /**
   * The attempt is counted before the checks, so with maxRetries = 2 the third call returns
   * MaxRetriesExceeded. That check wins when both limits are exceeded. Every outcome drains the
   * recorded events.
   */
  def nextDecision(): RetryDecision = {
    attempts += 1
    if (attempts > retryConfiguration.maxRetries)
      MaxRetriesExceeded(takeEventsBySuite())
    else if (retryConfiguration.maxFailures > 0 && failureCount > retryConfiguration.maxFailures)
      // A maxFailures of 0 or less turns this check off. Failures must exceed the limit, so
      // maxFailures = 3 needs 4 failures since the previous decision.
      MaxFailuresExceeded(takeEventsBySuite())
    else
      Continue(takeEventsBySuite())
  }

  def recordEvent(event: Event, topLevelSuiteName: String): Unit = {
    if (TestEventClassifier.isFailure(event)) {
      failureCount += 1
    }

    suiteEvents.getOrElseUpdate(topLevelSuiteName, ListBuffer.empty) += event
  }

  /**
   * Only the counters restart; events recorded since the last decision are kept.
   */
  def reset(): Unit = {
    attempts = 0
    failureCount = 0
  }

  private def takeEventsBySuite(): Map[String, List[Event]] = {
    val r = suiteEvents.toMap.mapValues(_.toList)
    suiteEvents.clear()

    // Resetting here makes each decision count only the failures recorded since the previous one.
    failureCount = 0
    r
  }
}

object TestRetryTracker {

  /** @param events Test events recorded since the previous decision, grouped by top-level suite name.
    */
  sealed trait RetryDecision {
    def events: Map[String, List[Event]]
  }
  case class Continue(events: Map[String, List[Event]])             extends RetryDecision
  case class MaxFailuresExceeded(events: Map[String, List[Event]])  extends RetryDecision
  case class MaxRetriesExceeded(events: Map[String, List[Event]])   extends RetryDecision
}
