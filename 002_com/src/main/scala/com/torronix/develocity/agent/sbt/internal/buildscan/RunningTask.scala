package com.torronix.develocity.agent.sbt.internal.scan

import com.torronix.scan.eventmodel.sbt.task.SbtTaskFinished_1_1
import com.torronix.scan.plugin.internal.buildscan.EventWriter
import sbt.Task

/**
 * Holds a finished task's key, optional next task and reserved finish event writer.
 */
private case class FinishedTask(key: TaskExecutionKey, nextTask: Option[Task[_]], reservedEvent: EventWriter[SbtTaskFinished_1_1])
