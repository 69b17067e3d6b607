/*
 * Test listener that reports suite and test-case events for one scope to the plugin message bus
 * and records each test event into the retry plan. Suite names are stripped of numeric '-N'
 * suffixes. The suites seen so far, each with its looked-up framework, are kept so that test
 * events can be matched back to their suite. That map is cleared when the test run completes.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import com.torronix.develocity.agent.sbt.internal.buildscan.tests.{FrameworkKind, FrameworkLookup2, RetryPlan}
import com.torronix.develocity.agent.sbt.internal.{ContextProvider, DevelocitySbtPlugin, PluginContext}
import sbt.protocol.testing.TestResult
import sbt.testing.Event
import sbt.{Scope, TestEvent, TestsListener}

import java.util.concurrent.atomic.AtomicBoolean
import scala.collection.concurrent.TrieMap
import scala.collection.mutable
import scala.util.matching.Regex

class DvTestReportListener(
  contextAccess: ContextProvider,
  testFrameworks: FrameworkLookup2,
  retryState: RetryPlan,
  scope: Scope) extends TestsListener {

  /**
   * Set by the first startGroup so the installed message goes out once; reset() does not clear it.
   */
  private val registered = new AtomicBoolean(false)
  private val suites: mutable.Map[String, FrameworkKind] = TrieMap[String, FrameworkKind]()

  private def enabled: Boolean = ctx != DevelocitySbtPlugin
  private def ctx: PluginContext = contextAccess.context

  override def startGroup(name: String): Unit = if (enabled) {
    if (registered.compareAndSet(false, true)) {
      this.registerTestReportListener()
    }

    val s = DvTestReportListener.sanitizeSuiteName(name)
    suites += s -> testFrameworks.lookup(s)
    ctx.getMessageBus.publish(TestSuiteStarted(scope, s))
  }

  override def testEvent(event: TestEvent): Unit = if (enabled) {
    // Details are grouped by suite so that each retry record and the published message name the
    // suite, not the raw test name.
    val suiteNameToEvent = event.detail.groupBy(inferSuiteName)
    for ((suiteName, events) <- suiteNameToEvent) {
      events.foreach(retryState.record(_, suiteName))
    }
    ctx.getMessageBus.publish(TestCaseFinished(scope, event.result, suiteNameToEvent))
  }

  override def endGroup(name: String, t: Throwable): Unit = if (enabled) {
    ctx.getMessageBus.publish(TestSuiteFinished(scope, DvTestReportListener.sanitizeSuiteName(name), Left(t)))
  }

  override def endGroup(name: String, result: TestResult): Unit = if (enabled) {
    val sanitizedName = DvTestReportListener.sanitizeSuiteName(name)

    // suites of an unknown framework whose name needed no sanitizing are not reported
    if (FrameworkKind.Unknown != testFrameworks.lookup(sanitizedName) || name != sanitizedName) {
      ctx.getMessageBus.publish(TestSuiteFinished(scope, sanitizedName, Right(result)))
    }
  }

  override def doInit(): Unit = ()
  override def doComplete(finalResult: TestResult): Unit = reset()

  private def registerTestReportListener(): Unit = if(enabled) ctx.getMessageBus.publish(TestReportListenerInstalled(scope, testFrameworks))

  /**
   * For example, with suite a.b.C registered, a.b.C.test1 trims to a.b.C; if no prefix is
   * registered, the full name is kept.
   */
  private def inferSuiteName(event: Event): String = {
    // walk up the dotted name to the nearest registered suite
    var candidateName = event.fullyQualifiedName
    while (!suites.contains(candidateName) && candidateName.lastIndexOf('.') != -1) {
      candidateName = candidateName.substring(0, candidateName.lastIndexOf('.'))
    }
    if (suites.contains(candidateName)) candidateName else event.fullyQualifiedName
  }

  private def reset(): Unit = suites.clear()
}

object DvTestReportListener {

  // a suite name followed by any number of '-N' suffixes
  private val RawSuiteName: Regex = "([^-]+)(?:-\\d+)*".r
  private def sanitizeSuiteName(suiteName: String): String = suiteName match {
    case RawSuiteName(s) => s
    case s => s
  }
}
