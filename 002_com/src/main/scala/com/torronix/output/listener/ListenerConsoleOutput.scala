package com.torronix.output.listener

import java.io.{OutputStream, PrintStream}

import com.torronix.console.text.TextListener

/**
 * A console stream for sbt's ConsoleAppender that hands what is written to a text listener instead of a terminal; a
 * line ends with '\n'. (sbt's ConsoleOut is sealed; the appender takes a PrintStream and writes through these methods.)
 */
class ListenerConsoleOutput(listener: TextListener) extends PrintStream(OutputStream.nullOutputStream()) {

  override def print(s: String): Unit = listener.text(s)

  override def println(s: String): Unit = listener.text(s + "\n")

  override def println(): Unit = listener.text("\n")
}
