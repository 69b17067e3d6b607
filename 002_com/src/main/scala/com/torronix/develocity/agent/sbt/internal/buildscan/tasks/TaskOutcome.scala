package com.torronix.develocity.agent.sbt.internal.buildscan.tasks

import com.torronix.scan.eventmodel.sbt.task.{SbtTaskFinished_1_1, SbtTaskOutcome_1}

import scala.collection.JavaConverters._

/**
 * How a task ended, and the finish event that records it.
 */
sealed abstract class TaskOutcome(outcome: SbtTaskOutcome_1, failure: Option[Long], failedDependencies: Seq[Long]) {

  /**
   * The finish event of the task run on the given thread. The failure and the failed dependencies
   * are left out (null) when there are none, as is the task handed on to.
   */
  def toEvent(taskId: Long, threadId: Int, nextTaskId: Option[java.lang.Long]): SbtTaskFinished_1_1 =
    new SbtTaskFinished_1_1(
      taskId,
      threadId,
      outcome,
      failure.map(Long.box).orNull,
      if (failedDependencies.isEmpty) null else failedDependencies.map(Long.box).asJava,
      nextTaskId.orNull
    )
}

object TaskOutcome {
  case object Succeeded extends TaskOutcome(SbtTaskOutcome_1.SUCCESS, None, Nil)

  /** Still running, or never completed, when the build ended. */
  case object Unfinished extends TaskOutcome(SbtTaskOutcome_1.UNFINISHED, None, Nil)

  /** Failed with its own exception; the tasks whose failures caused it are listed too. */
  final class Failed(exceptionId: Long, causeTaskIds: Seq[Long]) extends TaskOutcome(SbtTaskOutcome_1.FAILED, Some(exceptionId), causeTaskIds)

  /** Failed only because the listed tasks failed. */
  final class FailedWithoutCause(causeTaskIds: Seq[Long]) extends TaskOutcome(SbtTaskOutcome_1.FAILED, None, causeTaskIds)
}
