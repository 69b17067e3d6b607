/*
 * Immutable SbtMessage pairing a build operation's descriptor with its OperationStartEvent.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import org.gradle.internal.operations._

case class BuildCacheOperationStarted(
  descriptor: BuildOperationDescriptor,
  startEvent: OperationStartEvent
) extends SbtMessage
