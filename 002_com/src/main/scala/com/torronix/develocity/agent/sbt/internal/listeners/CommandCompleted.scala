/*
 * Message for a completed command, with an optional throwable attached.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

case class CommandCompleted(maybeFailure: Option[Throwable]) extends SbtMessage
