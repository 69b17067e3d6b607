/*
 * Immutable SbtMessage carrying only a Long id, shaped like TaskEngineStart.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

case class TaskEngineStop(id: Long) extends SbtMessage
