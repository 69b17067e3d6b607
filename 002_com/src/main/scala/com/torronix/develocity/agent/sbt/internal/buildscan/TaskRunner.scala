package com.torronix.develocity.agent.sbt.internal.buildscan

import java.util.concurrent.atomic.AtomicReference

/**
 * Runs a piece of the plugin's own work on a thread of its own, named after it, and waits for it.
 * What the work throws is thrown to the caller.
 */
object TaskRunner {

  def run(name: String, work: () => Any): Unit = {
    val failure = new AtomicReference[Throwable]()
    val thread = new Thread(() => try work() catch { case t: Throwable => failure.set(t) }, name)
    thread.setDaemon(true)
    thread.start()
    thread.join()
    Option(failure.get).foreach(t => throw t)
  }
}
