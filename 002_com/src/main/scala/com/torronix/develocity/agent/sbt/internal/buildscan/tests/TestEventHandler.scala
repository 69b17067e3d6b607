package com.torronix.develocity.agent.sbt.internal.buildscan.tests

import com.torronix.develocity.agent.sbt.internal.listeners.{TestCaseFinished, TestSuiteFinished, TestSuiteStarted, WorkerActor}
import sbt.Scope

/**
 * Turns the messages of the test report listeners into the build scan's test events.
 */
trait TestEventHandler {

  /** The test task with this id runs the tests reported under this scope. */
  def registerTaskScope(scope: Scope, taskId: Long): Unit

  def onListenerInstalled(scope: Scope, frameworks: FrameworkLookup): Unit

  def onSuiteStarted(info: WorkerActor.Info, started: TestSuiteStarted): Unit

  def onSuiteFinished(info: WorkerActor.Info, finished: TestSuiteFinished): Unit

  def onTestCaseFinished(info: WorkerActor.Info, finished: TestCaseFinished): Unit

  /** The tasks of a command are done: suites still open did not finish. */
  def onTasksCompleted(info: WorkerActor.Info): Unit
}
