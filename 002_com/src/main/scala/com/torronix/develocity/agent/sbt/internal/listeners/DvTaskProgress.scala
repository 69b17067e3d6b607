/*
 * Task-engine progress listener that turns sbt execution callbacks into messages on the plugin
 * message bus, each published only while enabled. Start and stop arrive through the deduplicating
 * parent, and a shared counter tags each engine run so its start and stop messages carry the same
 * number.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import java.util.concurrent.atomic.AtomicLong

import com.torronix.develocity.agent.sbt.internal.{ContextProvider, DevelocitySbtPlugin, PluginContext}
import sbt.{Result, Task}
import sbt.internal.util.RMap

import scala.collection.Iterable

class DvTaskProgress(contextAccess: ContextProvider) extends DeduplicatingExecuteProgress[Task] {

  /**
   * Incremented at each engine start and read back unchanged at stop; it begins at 0, so the first
   * run is 1.
   */
  private val id: AtomicLong = new AtomicLong(0L)

  private[listeners] def ctx: PluginContext = contextAccess.context
  /**
   * False while the context is the DevelocitySbtPlugin object itself; then every callback does
   * nothing.
   */
  private[listeners] def enabled: Boolean = ctx != DevelocitySbtPlugin

  override def deduplicatedInitial(): Unit = if (enabled) ctx.getMessageBus.publish(TaskEngineStart(id.incrementAndGet()))

  override def afterRegistered(task: Task[_], allDeps: Iterable[Task[_]], pendingDeps: Iterable[Task[_]]): Unit = {
    if (enabled) ctx.getMessageBus.publish(TaskRegistered(task, pendingDeps))
  }

  override def afterReady(task: Task[_]): Unit = if (enabled) {}

  override def beforeWork(task: Task[_]): Unit = if (enabled) {
    ctx.getMessageBus.publish(TaskWorkStarting(task))
  }

  /**
   * A Left means the task continues with another task, sent as Some(task); a finished Result is
   * sent as None.
   */
  override def afterWork[A](task: Task[A], result: Either[Task[A], Result[A]]): Unit = if (enabled) {
    ctx.getMessageBus.publish(TaskWorkFinished(task, result.left.toOption))
  }

  override def afterCompleted[A](task: Task[A], result: Result[A]): Unit = if (enabled) {
    ctx.getMessageBus.publish(TaskComplete(task, result))
  }
  override def afterAllCompleted(results: RMap[Task, Result]): Unit = if (enabled) {
    ctx.getMessageBus.publish(AllTasksCompleted(results))
  }

  override def deduplicatedStop(): Unit = if (enabled) ctx.getMessageBus.publish(TaskEngineStop(id.get()))
}
