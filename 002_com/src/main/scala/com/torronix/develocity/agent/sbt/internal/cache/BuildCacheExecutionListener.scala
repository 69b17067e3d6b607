/*
 * Forwards the operation runner's execution callbacks onto the sbt message bus as build-cache
 * events. Start, progress and stop each publish one message wrapping the arguments they receive,
 * so bus consumers see them in the order the runner calls these methods.
 */
package com.torronix.develocity.agent.sbt.internal.cache

import com.torronix.develocity.agent.sbt.internal.listeners._
import org.gradle.internal.operations.DefaultBuildOperationRunner.{BuildOperationExecutionListener, ReadableBuildOperationContext}
import org.gradle.internal.operations.{BuildOperationDescriptor, BuildOperationState}

class BuildCacheExecutionListener(messageBus: SbtMessageBus) extends BuildOperationExecutionListener {

  override def start(descriptor: BuildOperationDescriptor, operationState: BuildOperationState): Unit =
    messageBus.publish(BuildCacheOperationExecutionStarted(descriptor, operationState))

  override def progress(descriptor: BuildOperationDescriptor, status: String): Unit =
    // This callback supplies no third value, so the progress message always carries None.
    messageBus.publish(BuildCacheOperationExecutionProgress(descriptor, status, None))

  override def stop(descriptor: BuildOperationDescriptor,
                    operationState: BuildOperationState,
                    parent: BuildOperationState,
                    context: ReadableBuildOperationContext): Unit =
    messageBus.publish(BuildCacheOperationExecutionFinished(descriptor, operationState, parent, context))

  /**
   * Close publishes nothing; stop is the last event sent for an operation.
   */
  override def close(descriptor: BuildOperationDescriptor, operationState: BuildOperationState): Unit = {
    // NOP
  }
}
