package com.torronix.develocity.agent.sbt.internal.buildscan

/**
 * Key used to identify a single task execution by its task id and the index of the thread it ran on.
 */
case class TaskStart(taskId: Long, threadId: Int)
