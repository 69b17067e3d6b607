/*
 * Measures wall-clock durations of selected sbt task keys during an execution and exposes them by
 * key. A progress listener, registered through progressReports, fills shared concurrent maps:
 * registration links key-less dependency tasks to a tracked key, work start records a start time,
 * and completion stores the elapsed duration. taskDuration then reads the stored duration for the
 * key's defining scope.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import com.torronix.scan.plugin.internal.events.time.Clock
import com.torronix.develocity.agent.sbt.internal.ContextProvider
import sbt.Keys._
import sbt.internal.util.{AttributeKey, RMap}
import sbt.{Def, Result, Task, TaskKey, settingKey}

import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

class TaskDurationTracker(
  contextAccess: ContextProvider,
  clock: Clock,
  trackedTasks: Set[AttributeKey[_]]
) {

  /**
   * Maps key-less tasks to the tracked key of the task that registered them, so their work counts
   * toward that key's start time.
   */
  private val anonymousTracked = new ConcurrentHashMap[Task[_], Def.ScopedKey[_]]()
  /**
   * Start times in millis; putIfAbsent keeps the earliest start among a key and its linked
   * anonymous tasks.
   */
  private val taskStarts = new ConcurrentHashMap[Def.ScopedKey[_], Long]()
  private val taskDurations = new ConcurrentHashMap[Def.ScopedKey[_], Duration]()

  /**
   * Gives None when the key has no defining scope or no completed measurement in the current run.
   */
  def taskDuration[T](key: TaskKey[T]): Option[Duration] = {
    // Resolve the scope in which the key is defined and look up the duration recorded under it
    contextAccess.context().getStructure.data.definingScope(key.scope, key.key)
      .map(definingScope => (definingScope, Def.ScopedKey(definingScope, key.key)))
      .flatMap { case (_, scopedKey) => Option(taskDurations.get(scopedKey)).map(duration => duration) }
  }

  private class ExecutionProgressListener extends DeduplicatingExecuteProgress[Task] {

    override def deduplicatedInitial(): Unit = {
      // Clearing on each run's start keeps durations from an earlier run from being reported.
      taskStarts.clear()
      taskDurations.clear()
      anonymousTracked.clear()
    }

    override def afterRegistered(task: Task[_], allDeps: Iterable[Task[_]], pendingDeps: Iterable[Task[_]]): Unit = {
      // Link anonymous tasks to their most top-level task key
      getKey(task)
        .filter(isTracked)
        .orElse(Option(anonymousTracked.get(task)))
        .foreach { key =>
          // An anonymous dependency registered later looks itself up in anonymousTracked, so the
          // link carries down chains of anonymous tasks.
          pendingDeps.filter(isAnonymous)
            .foreach(anonymousDep => anonymousTracked.put(anonymousDep, key))
        }
    }

    override def afterReady(task: Task[_]): Unit = {}

    override def beforeWork(task: Task[_]): Unit = {
      getKey(task)
        .filter(isTracked)
        .orElse(Option(anonymousTracked.get(task)))
        .foreach(key => taskStarts.putIfAbsent(key, clock.currentTimeMillis()))
    }

    override def afterWork[A](task: Task[A], result: Either[Task[A], Result[A]]): Unit = {}

    /**
     * Only a task with its own tracked key closes a measurement: started at 1000 ms and completed
     * at 1450 ms gives 450 ms.
     */
    override def afterCompleted[A](task: Task[A], result: Result[A]): Unit = {
      for {
        key <- getKey(task)
        if trackedTasks.contains(key.key)
        start <- Option(taskStarts.get(key))
      } taskDurations.put(key, Duration.ofMillis(clock.currentTimeMillis() - start))
    }

    override def afterAllCompleted(results: RMap[Task, Result]): Unit = {}

    override def deduplicatedStop(): Unit = {}
  }

  private def isAnonymous(task: Task[_]) = {
    getKey(task).isEmpty
  }

  private def getKey(task: Task[_]) = {
    contextAccess.context().getStructure.taskToKey.get(task)
  }

  private def isTracked(key: Def.ScopedKey[_]) = {
    trackedTasks.contains(key.key)
  }

  private val taskProgress: ExecutionProgressListener = new ExecutionProgressListener()

}

object TaskDurationTracker {

  val develocityTaskDurationTracker = settingKey[TaskDurationTracker]("Task duration tracker")

  val develocityTaskDurationTrackerTasks = settingKey[Set[AttributeKey[_]]]("Tasks to track with the task duration tracker")

  def globalSettings(contextAccess: ContextProvider): Seq[Def.Setting[_]] = Seq(
    develocityTaskDurationTrackerTasks := Set.empty[AttributeKey[_]],
    develocityTaskDurationTracker := new TaskDurationTracker(contextAccess, Clock.system(), develocityTaskDurationTrackerTasks.value),
    progressReports += {
      val tracker = develocityTaskDurationTracker.value
      new TaskProgress(tracker.taskProgress)
    },
  )
}
