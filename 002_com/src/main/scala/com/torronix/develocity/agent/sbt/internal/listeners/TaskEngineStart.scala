/*
 * Immutable SbtMessage carrying only a Long id, shaped like TaskEngineStop.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

case class TaskEngineStart(id: Long) extends SbtMessage
