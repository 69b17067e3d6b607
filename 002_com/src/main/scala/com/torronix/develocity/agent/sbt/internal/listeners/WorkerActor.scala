package com.torronix.develocity.agent.sbt.internal.listeners

import com.torronix.scan.plugin.internal.events.time.{Clock, EventTimestamp}
import com.torronix.scan.plugin.internal.worker.{DefaultWorker, Worker}

/** An actor that processes messages on a worker. */
abstract class WorkerActor[T](clock: Clock) extends BasicActor[T] {
  /**
   * Each actor owns its own worker, so messages are queued and run off the sending thread.
   */
  protected val worker: Worker = new DefaultWorker()

  final override def send(msg: T): Unit = {
    // Capture the current clock time and thread, and close over them, so that the time and thread at which the message was sent are used when it is processed.
    val thread = Thread.currentThread()
    val timestamp = clock.now

    worker.execute(new Runnable() {
      override def run(): Unit = {
        receive(msg)
        // receive runs first but is empty; all handling happens in process, using the sender's
        // captured time and thread.
        process(msg, WorkerActor.Info(timestamp, thread))
      }
    })
  }

  // Messages are handled in process; receive does nothing
  final override def receive(msg: T): Unit = {}

  def process(msg: T, info: WorkerActor.Info): Unit
}

object WorkerActor {
  case class Info(timestamp: EventTimestamp, thread: Thread) {
    /**
     * True only when the sending thread is named exactly "main".
     */
    val isMainThread = thread.getName == "main"
  }
}
