/*
 * Relays each progress event from a build operation, with its operation identifier, to the sbt
 * message bus as a build-cache progress message.
 */
package com.torronix.develocity.agent.sbt.internal.cache

import com.torronix.develocity.agent.sbt.internal.listeners._
import org.gradle.internal.operations.{BuildOperationListener, OperationIdentifier, OperationProgressEvent}

class BuildCacheProgressListener(messageBus: SbtMessageBus) extends BuildOperationListener {

  override def progress(operationIdentifier: OperationIdentifier, progressEvent: OperationProgressEvent): Unit =
    messageBus.publish(BuildCacheOperationProgress(operationIdentifier, progressEvent))
}
