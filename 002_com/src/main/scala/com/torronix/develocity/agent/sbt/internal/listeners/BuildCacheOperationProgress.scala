/*
 * Immutable SbtMessage carrying an OperationProgressEvent, keyed by the operation's identifier
 * rather than its full descriptor.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import org.gradle.internal.operations._

case class BuildCacheOperationProgress(
  identifier: OperationIdentifier,
  progressEvent: OperationProgressEvent
) extends SbtMessage
