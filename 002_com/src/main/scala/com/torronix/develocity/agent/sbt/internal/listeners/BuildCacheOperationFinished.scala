/*
 * Immutable SbtMessage pairing a build operation's descriptor with its OperationFinishEvent.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import org.gradle.internal.operations._

case class BuildCacheOperationFinished(
  descriptor: BuildOperationDescriptor,
  finishEvent: OperationFinishEvent
) extends SbtMessage
