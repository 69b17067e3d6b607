package com.torronix.develocity.agent.sbt.internal.buildscan

/**
 * Key used to identify a single task execution by its task id and the index of the thread it ran on.
 */
private case class TaskExecutionKey(taskId: Long, threadId: Int)
