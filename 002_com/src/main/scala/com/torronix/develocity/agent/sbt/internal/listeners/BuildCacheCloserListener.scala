package com.torronix.develocity.agent.sbt.internal.listeners

import java.util.concurrent.ConcurrentLinkedQueue

import com.torronix.develocity.agent.sbt.internal.logging.StackTraces
import org.gradle.caching.internal.controller.BuildCacheController
import sbt.internal.util.RMap
import sbt.{Result, Task}

import scala.util.control.NonFatal

/**
 * Closes the build cache clients created during a run of the task engine once the run stops, so
 * their connections and pending work end with the request that opened them.
 */
object BuildCacheCloserListener extends DeduplicatingExecuteProgress[Task] {

  private val clients = new ConcurrentLinkedQueue[BuildCacheController]()

  def registerClient(client: BuildCacheController): Unit = clients.add(client)

  override protected def deduplicatedInitial(): Unit = ()

  /**
   * Every registered client is closed once and forgotten; a client that fails to close does not
   * keep the others open.
   */
  override protected def deduplicatedStop(): Unit = {
    var client = clients.poll()
    while (client != null) {
      try client.close()
      catch {
        case NonFatal(e) => System.err.println(s"Could not close the build cache client: ${StackTraces.stackTraceOf(e)}")
      }
      client = clients.poll()
    }
  }

  override def afterRegistered(task: Task[_], allDeps: Iterable[Task[_]], pendingDeps: Iterable[Task[_]]): Unit = ()

  override def afterReady(task: Task[_]): Unit = ()

  override def beforeWork(task: Task[_]): Unit = ()

  override def afterWork[A](task: Task[A], result: Either[Task[A], Result[A]]): Unit = ()

  override def afterCompleted[A](task: Task[A], result: Result[A]): Unit = ()

  override def afterAllCompleted(results: RMap[Task, Result]): Unit = ()
}
