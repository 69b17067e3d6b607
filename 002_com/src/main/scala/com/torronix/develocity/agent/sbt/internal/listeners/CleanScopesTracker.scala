package com.torronix.develocity.agent.sbt.internal.listeners

import com.torronix.develocity.agent.sbt.internal.{ContextProvider, ScopeNames}
import java.util

import sbt.Def.Initialize
import sbt.Keys.{TaskProgress, progressReports, resolvedScoped, streams}
import sbt.internal.util.RMap
import sbt.{Def, Result, Scope, SettingKey, Tags, Task, TaskKey}

import scala.collection.mutable

/** Tracks the tasks which have a clean tag or depend on one, and the scopes in which such tasks completed.
  *
  * A scope counts as clean if one of these tasks completed in it or in one of its delegate scopes.
  */
class CleanScopesTracker(contextAccess: ContextProvider)
  extends DeduplicatingExecuteProgress[Task] {

  /** Scopes in which a clean task has completed. */
  private val cleanScopes = mutable.Set[Scope]()

  /** Stores the list of clean scopes at the beginning of the current request.
    * All tasks within a request will see the same set of clean scopes regardless of their order of evaluation.
    */
  private var cleanScopesAtBeginning = Set[Scope]()

  /** Tracks the task dependencies. */
  private val dependencies = new util.concurrent.ConcurrentHashMap[Task[_], mutable.Buffer[Task[_]]]()

  /** Contains all tasks which either have a clean tag or depend on one.
    * The scope of such a task is recorded as clean once it completes.
    */
  private val cleanTasks = mutable.Set[Task[_]]()

  /**
   * In interactive mode, clean scopes are dropped after any request in which no clean task ran.
   */
  private def isInteractive: Boolean = contextAccess.context.isSwitchEnabled

  /** This method is called once execution starts for the current request. */
  override def deduplicatedInitial(): Unit = {
    // no need to hold on to their objects between requests
    cleanTasks.clear()
    dependencies.clear()

    val logger = contextAccess.context.getLogger

    logger.debug("Clean scopes at execution start:")
    cleanScopes.foreach { scope =>
      logger.debug(s" - ${ScopeNames.displayName(scope)}")
    }
  }

  override def deduplicatedStop(): Unit = {
    // Recorded scopes carry over to the next request outside interactive mode, or when a clean
    // task ran in this request.
    if (!isInteractive || cleanTasks.nonEmpty) {
      // new clean scopes may have been added after this request has started
      // but they should not be taken into account in this request,
      // but rather only in the next one
      cleanScopesAtBeginning = cleanScopes.toSet
    } else {
      // clear recorded clean scopes in interactive mode when no clean task ran in the given request
      cleanScopesAtBeginning = Set[Scope]()
      cleanScopes.clear()
    }
  }

  /** This method is called once for each registered task. */
  override def afterRegistered(task: Task[_], allDeps: Iterable[Task[_]], pendingDeps: Iterable[Task[_]]): Unit = {
    addDeps(task, allDeps)
    // Only tagged tasks start as clean; tasks that depend on them are added in afterCompleted.
    if (task.tags.contains(Tags.Clean)) { // register clean tasks
      cleanTasks += task
    }
  }

  override def afterReady(task: Task[_]): Unit = {}

  override def beforeWork(task: Task[_]): Unit = {}

  /** A Left result means the task continues with another task, which is recorded as its dependency. */
  override def afterWork[A](task: Task[A], result: Either[Task[A], Result[A]]): Unit = {
    result match {
      // Recording the continuation as a dependency lets afterCompleted mark this task clean if the
      // continuation was clean.
      case Left(next) => addDeps(task, List(next))
      case Right(_) =>
    }
  }

  override def afterCompleted[A](task: Task[A], result: Result[A]): Unit = {
    // afterRegistered always creates an entry, even for a task with no dependencies, so a missing
    // entry means registration was never seen.
    Option(dependencies.get(task)) match {
      case None =>
        contextAccess.context.getLogger.warn(
          s"Task $task completed without dependencies being registered. Some clean scopes may be missed."
        )
      case Some(deps) =>
        // a task depending on a clean task counts as clean too
        if (deps.exists(isClean)) {
          cleanTasks += task
        }

        // the order of statements is important: the check above may have just marked this task as clean
        if (isClean(task)) {
          // if this is clean, then the scope is also clean
          getKey(task).foreach { key =>
            // A clean task without a key in the build structure adds no scope.
            cleanScopes += key.scope
          }
        }
    }
  }

  private def isClean(task: Task[_]) = cleanTasks.contains(task)

  private def getKey(task: Task[_]) = contextAccess.context.getStructure.taskToKey.get(task)

  /** Records dependencies of a given task. */
  private def addDeps(task: Task[_], deps: Iterable[Task[_]]): Unit = {
    // Creates the buffer on first use, so later continuations append to the dependencies recorded
    // at registration.
    dependencies.computeIfAbsent(task, (_: Task[_]) => mutable.Buffer[Task[_]]()) ++= deps
  }

  override def afterAllCompleted(results: RMap[Task, Result]): Unit = {
  }

  /** A scope is considered clean if any clean tasks in that scope or any of the delegate scopes were executed previously.
    *  */
  def isClean(scope: Scope): Boolean =
    (scope +: contextAccess.context.getStructure.delegates(scope))
      .exists(s => cleanScopesAtBeginning.contains(s))

}

object CleanScopesTracker {

  import sbt.Keys._

  private val cleanScopesTracker = SettingKey[CleanScopesTracker]("cleanScopesTracker", "Clean scopes tracker")

  /** A task which returns whether the given scope is considered clean. */
  val develocityIsClean = TaskKey[Boolean]("develocityIsClean", "Returns true if the current scope is clean")

  def isCleanTask: Initialize[Task[Boolean]] =
    Def.task {
      val tracker = cleanScopesTracker.value
      // The resolved scope is the one this task is evaluated in, so each scope reports on itself.
      val key = resolvedScoped.value
      val logger = streams.value.log
      val scope = key.scope
      val isClean = tracker.isClean(scope)
      logger.debug(s"Scope ${ScopeNames.displayName(scope)} is clean: $isClean")
      isClean
    }

  /**
   * The same tracker is stored in the setting and registered as the progress listener, so
   * develocityIsClean reads what the listener records.
   */
  def globalSettings(tracker: CleanScopesTracker): Seq[Def.Setting[_]] = Seq(
    cleanScopesTracker := tracker,
    progressReports += new TaskProgress(cleanScopesTracker.value)
  )

}
