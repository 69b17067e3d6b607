/*
 * Pairs a finished command with a throwable or resulting sbt State.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import sbt.State

case class CommandExecutionFinished(command: String, result: Either[Throwable, State]) extends SbtMessage
