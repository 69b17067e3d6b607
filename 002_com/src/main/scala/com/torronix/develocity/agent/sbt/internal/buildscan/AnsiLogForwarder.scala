package com.torronix.develocity.agent.sbt.internal.scan

import sbt.Task

import java.io.IOException
import java.nio.charset.StandardCharsets.UTF_8
import scala.collection.JavaConverters.seqAsJavaListConverter

import com.torronix.develocity.agent.sbt.internal.dep.com.google.common.base.Charsets
import com.torronix.develocity.agent.sbt.internal.dep.net.rubygrapefruit.ansi.AnsiParser

import com.torronix.develocity.agent.sbt.internal.listeners.{LogMessage, WorkerActor}
import com.torronix.scan.eventmodel.sbt.output.{SbtOutputOwnerRefType_1, SbtOutputOwnerRef_1_0, SbtOutputSpan_1_0, SbtOutputStyledText_1_1}
import com.torronix.scan.plugin.internal.buildscan.EventSink
import com.torronix.scan.plugin.internal.buildscan.timestamps.Timestamp

class AnsiLogListener(
  private val eventSink: EventSink,
  private val uniqueProjectRefs: ProjectRefs
) extends LogListener {

  private val ansiParser = new AnsiParser
  // whether the previous message came from the progress bar; if so, empty lines of a following regular message are dropped
  private var lastFromProgressBar = false

  override def onLogMessage(info: WorkerActor.Info, event: LogMessage): Unit = {
    // Progress-bar output is recognised only by thread name, and its text goes through the ANSI
    // parser in one piece rather than being split into lines first.
    val fromProgressBar = info.thread.getName == ConsoleLogSettings.progressBarThreadName
    if (fromProgressBar) {
      emitLines(info.timestamp, event.maybeTask, parseConsoleText(event.text))
    } else {
      emitLines(info.timestamp, event.maybeTask, parseOutput(event.text, filterEmpty = lastFromProgressBar))
    }
    // Updated after emitting, so the empty-line filter applies only to the message right after
    // progress-bar output.
    lastFromProgressBar = fromProgressBar
  }

  private def emitLines(timestamp: Timestamp, maybeTask: Option[Task[_]], lines: List[List[SbtOutputSpan_1_0]]): Unit = {
    if (lines.nonEmpty) {
      // Output gets a task owner only if the task's project is in uniqueProjectRefs.ids; otherwise
      // ownerRef stays null and the text is unowned.
      val maybeTaskId = maybeTask
        .map(uniqueProjectRefs.taskRefs.refOf)
        .filter(isSelectedProject)
        .map(projectIdOf)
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

  private def publish(timestamp: Timestamp)(styledText: SbtOutputStyledText_1_1): Unit = eventSink.emit(timestamp, styledText)

  private def isSelectedProject(t: ProjectRefs#ProjectRef2): Boolean = uniqueProjectRefs.ids contains t

  private def projectIdOf(t: ProjectRefs#ProjectRef2): Long = uniqueProjectRefs.ids idOf t

  private def ownerRefFor(taskId: Long) = new SbtOutputOwnerRef_1_0(SbtOutputOwnerRefType_1.TASK, taskId)

  private def parseConsoleText(text: String): List[List[SbtOutputSpan_1_0]] = {
    try {
      // A fresh collector per call; the shared ansiParser only creates a new parser for each
      // write.
      val spanListCollector = new SpanListCollector
      ansiParser
        .newParser(Charsets.UTF_8.displayName, spanListCollector)
        .write(text.getBytes(UTF_8))
      spanListCollector.lines
    } catch {
      case cause: IOException =>
        // Wrapped as unchecked so onLogMessage need not declare IOException.
        throw new RuntimeException("Cannot parse console log line.", cause)
    }
  }

  private def parseOutput(text: String, filterEmpty: Boolean): List[List[SbtOutputSpan_1_0]] =
    // Regex split drops trailing empty strings, so "a\n" yields one line; "" still yields one
    // empty line.
    ConsoleLogSettings.lineSeparatorPattern.split(text).toList.map(parseLine).filter(passesFilter(filterEmpty))

  private def passesFilter(filterEmpty: Boolean)(spans: List[SbtOutputSpan_1_0]): Boolean = !filterEmpty || spans.nonEmpty

  private def parseLine(line: String): List[SbtOutputSpan_1_0] = {
    try {
      val lineSpanCollector = new LineSpanCollector
      ansiParser
        .newParser(Charsets.UTF_8.displayName, lineSpanCollector)
        .write(line.getBytes(UTF_8))
      lineSpanCollector.spans
    } catch {
      case cause: IOException =>
        throw new RuntimeException("Cannot parse console log line.", cause)
    }
  }

}
