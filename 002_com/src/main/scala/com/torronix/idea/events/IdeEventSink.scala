package com.torronix.idea.events

/**
 * Where build events go for an IDE that runs the build. sbt builds have no IDE listening here, so
 * the build scan listener hands the resource usage collectors NOOP.
 */
trait IdeEventSink

object IdeEventSink {
  val NOOP: IdeEventSink = new IdeEventSink {}
}
