/*
 * Immutable SbtMessage pairing a build operation's descriptor with its current
 * BuildOperationState.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import org.gradle.internal.operations._

case class BuildCacheOperationExecutionStarted(
  descriptor: BuildOperationDescriptor,
  state: BuildOperationState
) extends SbtMessage
