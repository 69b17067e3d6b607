package com.torronix.develocity.agent.sbt.internal.buildscan

import sbt.Task

import scala.collection.JavaConverters.seqAsJavaListConverter

import net.rubygrapefruit.ansi.AnsiParser

import com.torronix.develocity.agent.sbt.internal.listeners.{LogMessage, WorkerActor}
import com.torronix.scan.eventmodel.sbt.output.{SbtOutputOwnerRefType_1, SbtOutputOwnerRef_1_0, SbtOutputStyledText_1_1}
import com.torronix.scan.plugin.internal.events.BuildEventSink
import com.torronix.scan.plugin.internal.events.time.EventTimestamp

class AnsiLogForwarder(
  private val eventSink: BuildEventSink,
  private val taskGraph: TaskGraph
) extends LogForwarder {

  private val ansiParser = new AnsiParser
  // whether the previous message came from the progress bar; if so, empty lines of a following regular message are dropped
  private var lastFromProgressBar = false

  override def forward(info: WorkerActor.Info, event: LogMessage): Unit = {
    // Progress-bar output is recognised only by thread name, and its text goes through the ANSI
    // parser in one piece rather than being split into lines first.
    val fromProgressBar = info.thread.getName == LogForwarders.progressBarThreadName
    if (fromProgressBar) {
      emitLines(info.timestamp, event.maybeTask, AnsiStyleSplitter.split(ansiParser, event.text, raw = true))
    } else {
      emitLines(info.timestamp, event.maybeTask, AnsiStyleSplitter.split(ansiParser, event.text, raw = false).filter(passesFilter(lastFromProgressBar)))
    }
    // Updated after emitting, so the empty-line filter applies only to the message right after
    // progress-bar output.
    lastFromProgressBar = fromProgressBar
  }

  private def emitLines(timestamp: EventTimestamp, maybeTask: Option[Task[_]], lines: List[List[SbtOutputStyledText_1_1.Style]]): Unit = {
    if (lines.nonEmpty) {
      // Output gets a task owner only if the task already has an id in the build scan; otherwise
      // ownerRef stays null and the text is unowned.
      val maybeTaskId = maybeTask
        .map(taskGraph.keys.of)
        .filter(taskGraph.ids.isRegistered)
        .map(taskGraph.ids.idOf)
      val ownerRef = maybeTaskId.map(ownerRefFor).orNull
      lines
        .map { line =>
          // An empty line is sent with null spans rather than an empty list.
          val spans = if (line.nonEmpty) seqAsJavaListConverter(line).asJava else null
          new SbtOutputStyledText_1_1(spans, ownerRef)
        }
        .foreach(publish(timestamp))
    }
  }

  private def publish(timestamp: EventTimestamp)(styledText: SbtOutputStyledText_1_1): Unit = eventSink.send(timestamp, styledText)

  private def ownerRefFor(taskId: Long) = new SbtOutputOwnerRef_1_0(SbtOutputOwnerRefType_1.TASK, taskId)

  private def passesFilter(filterEmpty: Boolean)(spans: List[SbtOutputStyledText_1_1.Style]): Boolean = !filterEmpty || spans.nonEmpty

}
