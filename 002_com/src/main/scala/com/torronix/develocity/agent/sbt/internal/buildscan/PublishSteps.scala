package com.torronix.develocity.agent.sbt.internal.buildscan

import java.util.concurrent.ConcurrentHashMap

import scala.collection.JavaConverters._

/**
 * The named steps of publishing a build scan. Each runs on the calling thread, which is watched
 * (see ThreadDumps.Watchdog) while the step runs.
 */
object PublishSteps {

  private val running = ConcurrentHashMap.newKeySet[Thread]()

  /** The threads running a step now. */
  def watchedThreads: List[Thread] = running.asScala.toList

  def timed[T](step: String)(body: => T): T = {
    val thread = Thread.currentThread
    val added = running.add(thread)
    try body
    finally if (added) running.remove(thread)
  }
}
