/*
 * Pairs a primitive task id with a boxed failure id that may hold null.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

case class FailedTask(taskId: Long, failureId: java.lang.Long)
