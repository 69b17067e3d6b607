package com.torronix.scan.plugin.internal.worker

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.{ExecutorService, Executors, Future, TimeUnit}

/** Runs work in order on a thread of its own. */
trait Worker {
  def execute(work: Runnable): Unit

  def submit(work: Runnable): Future[_]

  /** Runs the work already queued, then stops; waits at most `timeoutMillis`. Returns whether all work finished. */
  def stop(timeoutMillis: Long): Boolean
}

object Worker {
  /** The names of worker threads start with this. */
  val ThreadNamePrefix = "scan-worker-"
}

class DefaultWorker extends Worker {

  private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable =>
    val thread = new Thread(runnable, Worker.ThreadNamePrefix + DefaultWorker.counter.incrementAndGet())
    thread.setDaemon(true)
    thread
  }

  override def execute(work: Runnable): Unit = executor.execute(work)

  override def submit(work: Runnable): Future[_] = executor.submit(work)

  override def stop(timeoutMillis: Long): Boolean = {
    executor.shutdown()
    executor.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)
  }
}

object DefaultWorker {
  private val counter = new AtomicInteger()
}
