/*
 * Turns console text that may carry ANSI escape codes into build-scan output events. `text` splits
 * the input into lines of styled segments with a single parser kept for the life of the listener.
 * Each line becomes one event, with null styles when the line has none. Every event is stamped
 * with the timestamp given at construction.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.console.text.TextListener
import com.torronix.develocity.agent.sbt.internal.buildscan.AnsiStyleSplitter
import net.rubygrapefruit.ansi.AnsiParser
import com.torronix.scan.eventmodel.sbt.output.SbtOutputStyledText_1_1
import com.torronix.scan.plugin.internal.events.BuildEventSink
import com.torronix.scan.plugin.internal.events.time.EventTimestamp

import scala.collection.JavaConverters.*

class AnsiTextListener(timestamp: EventTimestamp, eventSink: BuildEventSink) extends TextListener {

  private val ansiParser = new AnsiParser

  override def text(text: String): Unit = {
    val styledLines: List[List[SbtOutputStyledText_1_1.Style]] = AnsiStyleSplitter.split(ansiParser, text, raw = false)

    styledLines
      .map(s => {
        val styles = if (s.nonEmpty) s.asJava else null
        new SbtOutputStyledText_1_1(styles, null)
      })
      .foreach(event => eventSink.send(timestamp, event))
  }

}
