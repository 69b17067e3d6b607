/*
 * Pairs a task id with a boxed failure id that may be null.
 */
package com.torronix.develocity.agent.sbt.internal.model

case class FailedTask(taskId: Long, failureId: java.lang.Long)
