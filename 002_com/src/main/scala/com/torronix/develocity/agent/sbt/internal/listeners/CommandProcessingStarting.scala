/*
 * Pairs a starting command string with the sbt State it receives.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import sbt.State

case class CommandProcessingStarting(command: String, state: State) extends SbtMessage
