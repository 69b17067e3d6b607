/*
 * Tests that TestEventHandlers records a suite rerun in the same test task as a further execution.
 * An in-memory spooler captures each serialized event, and the test drives one failing and one
 * passing run of the same suite and test through the handler, then compares the event types and
 * JSON.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan.tests

import java.net.URI

import com.torronix.develocity.agent.sbt.internal.buildscan.FileRefResolver
import com.torronix.develocity.agent.sbt.internal.buildscan.exceptions.ExceptionRecorder
import com.torronix.develocity.agent.sbt.internal.buildscan.tasks.TaskRefs
import com.torronix.develocity.agent.sbt.internal.listeners.{TestCaseFinished, TestSuiteFinished, TestSuiteStarted, WorkerActor}
import com.torronix.scan.agent.serialization.scan.lookup.{EventSerializers, SerializedEvent}
import com.torronix.scan.plugin.internal.events.EventEmitter
import com.torronix.scan.plugin.internal.events.spool.{EventSpooler, SpooledEvents}
import com.torronix.scan.plugin.internal.events.time.EventTimestamp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import sbt.protocol.testing.TestResult
import sbt.testing.{Event, Fingerprint, OptionalThrowable, Selector, Status, TestSelector}
import sbt.{ConfigKey, ProjectRef, Scope, Select, Tests, Zero}

import scala.collection.mutable.ListBuffer

class TestEventHandlersTest {

  @Test def aRetriedSuiteAndTestAreFurtherExecutionsUnderTheTestTask(): Unit = {
    val spooled = ListBuffer.empty[SerializedEvent]
    // Keeps every appended event in order; close reports how many were spooled.
    val spooler = new EventSpooler {
      override def append(timestamp: EventTimestamp, event: SerializedEvent): Unit = spooled += event
      override def close(): SpooledEvents = SpooledEvents(None, spooled.size)
    }
    val handler = TestEventHandlers.create(new EventEmitter(spooler, EventSerializers.forEvent), new ExceptionRecorder, null,
      new FileRefResolver(Map.empty), TaskRefs.registry())
    // A test-configuration scope in project p; the handler keys task ids and frameworks by it.
    val scope = Scope(Select(ProjectRef(new URI("file:/b/"), "p")), Select(ConfigKey("test")), Zero, Zero)
    val info = WorkerActor.Info(EventTimestamp(1000, 0), Thread.currentThread)
    def testEvent(outcome: Status): Event = new Event {
      override def fullyQualifiedName(): String = "a.Spec"
      override def fingerprint(): Fingerprint = null
      override def selector(): Selector = new TestSelector("a.Spec.works")
      override def status(): Status = outcome
      override def throwable(): OptionalThrowable = new OptionalThrowable()
      // A known duration; the expected finished events show durationCaptured true.
      override def duration(): Long = 5
    }
    // Registering the scope as task 7 gives the started events their taskId; the lookup maps
    // a.Spec to an in-process, class-based framework.
    handler.registerTaskScope(scope, 7)
    handler.onListenerInstalled(scope, new FrameworkLookup2(Map("a.Spec" -> new FrameworkLookup2.TestRunEntry(Tests.InProcess, FrameworkKind.ClassBased))))
    // The first pass fails and the second passes; each pass sends suite start, the test event and
    // suite finish.
    for ((status, result) <- Seq(Status.Failure -> TestResult.Failed, Status.Success -> TestResult.Passed)) {
      handler.onSuiteStarted(info, TestSuiteStarted(scope, "a.Spec"))
      handler.onTestCaseFinished(info, TestCaseFinished(scope, None, Map("a.Spec" -> Seq(testEvent(status)))))
      handler.onSuiteFinished(info, TestSuiteFinished(scope, "a.Spec", Right(result)))
    }
    // Ids keep counting, so the second run gets suite 3 and test 4 instead of 1 and 2, and the
    // test name is the selector with the suite prefix removed.
    assertEquals(List(
      """SbtTestSuiteStarted_1_0 {"taskId":7,"id":1,"name":"a.Spec","forkOptions":null}""",
      """SbtTestCaseStarted_1_0 {"id":2,"testSuiteId":1,"name":"works"}""",
      """SbtTestCaseFinished_1_0 {"id":2,"outcome":"FAILURE","durationCaptured":true}""",
      """SbtTestSuiteFinished_1_0 {"id":1,"outcome":"FAILED"}""",
      """SbtTestSuiteStarted_1_0 {"taskId":7,"id":3,"name":"a.Spec","forkOptions":null}""",
      """SbtTestCaseStarted_1_0 {"id":4,"testSuiteId":3,"name":"works"}""",
      """SbtTestCaseFinished_1_0 {"id":4,"outcome":"SUCCESS","durationCaptured":true}""",
      """SbtTestSuiteFinished_1_0 {"id":3,"outcome":"PASSED"}"""
    ), spooled.map(e => s"${e.eventType} ${e.json}").toList)
  }
}
