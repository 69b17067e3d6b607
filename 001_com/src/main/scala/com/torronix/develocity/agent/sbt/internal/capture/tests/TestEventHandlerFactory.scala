package com.torronix.develocity.agent.sbt.internal.capture.tests

import com.torronix.develocity.agent.sbt.internal.capture.ProjectRefs
import com.torronix.develocity.agent.sbt.internal.capture.taskmeta.TaskMetadataService
import com.torronix.develocity.agent.sbt.internal.capture.taskoutcome.TaskOutcomeFactory
import com.torronix.develocity.agent.sbt.internal.capture.RootPaths
import com.torronix.scan.plugin.internal.buildscan.EventSink
import com.torronix.scan.plugin.internal.futures.FutureValue

object TestEventHandlerFactory {

  def createListener(
    eventSink: EventSink,
    exceptionDataStore: TaskMetadataService,
    uniqueProjectRefs: ProjectRefs,
    fileRefFactory: RootPaths,
    forkOptionsStore: FutureValue[TaskOutcomeFactory]
  ): TestListener = {

    // Each call builds its own dispatcher from the given stores. The report factory wrapping it is
    // what callers receive as the TestListener.
    val dispatcher = new TestEventDispatcher(eventSink, exceptionDataStore, uniqueProjectRefs, fileRefFactory, forkOptionsStore)
    new TestReportFactory(dispatcher)
  }
}
