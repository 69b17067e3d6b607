/*
 * Turns a Throwable's stack trace into a String by printing it to an in-memory writer.
 */
package com.torronix.develocity.agent.sbt.internal.logging

import java.io.{PrintWriter, StringWriter}

object StackTraces {
  def stackTraceOf(t: Throwable): String = {
    val writer = new StringWriter
    val printWriter = new PrintWriter(writer)
    try {
      t.printStackTrace(printWriter)
    } finally {
      // The finally block closes the PrintWriter even when printing throws.
      printWriter.close()
    }
    writer.toString
  }
}
