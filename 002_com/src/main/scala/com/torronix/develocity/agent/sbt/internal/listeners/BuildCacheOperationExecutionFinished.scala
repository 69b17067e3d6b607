/*
 * An sbt message reporting that a Gradle build cache operation finished. It carries the
 * operation's descriptor, its own state, its parent's state and the readable context of the run.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import org.gradle.internal.operations._

case class BuildCacheOperationExecutionFinished(descriptor: BuildOperationDescriptor,
                                                state: BuildOperationState,
                                                parent: BuildOperationState,
                                                context: DefaultBuildOperationRunner.ReadableBuildOperationContext)
  extends SbtMessage
