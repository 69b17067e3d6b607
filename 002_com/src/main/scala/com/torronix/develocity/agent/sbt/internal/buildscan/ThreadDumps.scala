package com.torronix.develocity.agent.sbt.internal.buildscan

import java.util.{Timer, TimerTask}

import scala.concurrent.duration.FiniteDuration

/**
 * Stack dumps of threads that take long, for finding where publishing a build scan waits.
 */
object ThreadDumps {

  /** The thread's name, state and stack, one frame a line. */
  def dump(thread: Thread): String = {
    val header = "\"" + thread.getName + "\" " + thread.getState
    (header +: thread.getStackTrace.toSeq.map("    at " + _)).mkString("\n")
  }

  /**
   * Once started, prints the stacks of the threads still alive to standard error every interval,
   * until cancelled.
   */
  final class Watchdog(interval: FiniteDuration, threads: List[Thread]) {

    private val timer = new Timer("build-scan-watchdog", true)

    def start(): Unit = timer.schedule(new TimerTask {
      override def run(): Unit =
        threads.filter(_.isAlive).foreach(thread => System.err.println(dump(thread)))
    }, interval.toMillis, interval.toMillis)

    def cancel(): Unit = timer.cancel()
  }
}
