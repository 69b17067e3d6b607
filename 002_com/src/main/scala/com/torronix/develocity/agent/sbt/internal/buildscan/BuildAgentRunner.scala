package com.torronix.develocity.agent.sbt.internal.buildscan

import java.util.concurrent.{Executor, ExecutorService, Executors}
import java.util.function.Consumer

import scala.util.control.NonFatal

/**
 * Runs the plugin's background work (e.g. the daily users report) in order on one daemon thread,
 * so that neither a build nor sbt's exit waits for it.
 */
object BuildAgentRunner {

  val executor: ExecutorService = Executors.newSingleThreadExecutor { work =>
    val thread = new Thread(work, "develocity-agent-runner")
    thread.setDaemon(true)
    thread
  }

  val runner: Runner = new Runner(executor)

  /** Hands what the work throws to the error handler instead of losing it on the thread. */
  final class Runner(executor: Executor) {
    def run(work: () => Unit, onError: Consumer[Throwable]): Unit =
      executor.execute(() => try work() catch { case NonFatal(e) => onError.accept(e) })
  }
}
