/*
 * Tracks a running task: its start record, an optional next task, and its deferred finish event.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.scan.eventmodel.sbt.task.SbtTaskFinished_1_1
import com.torronix.scan.plugin.internal.events.DeferredEvent
import sbt.Task

case class RunningTask(start: TaskStart, nextTask: Option[Task[_]], deferredEvent: DeferredEvent[SbtTaskFinished_1_1])
