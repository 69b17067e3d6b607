/*
 * An sbt message reporting progress of a Gradle build cache operation. It carries the descriptor,
 * a status string and, when available, numeric details.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import org.gradle.internal.operations._

import BuildCacheOperationExecutionProgress._

case class BuildCacheOperationExecutionProgress(descriptor: BuildOperationDescriptor,
                                                status: String,
                                                details: Option[Details])
  extends SbtMessage

object BuildCacheOperationExecutionProgress {

  /**
   * The amount done and the total, both counted in the units string.
   */
  case class Details(progress: Long,
                     total: Long,
                     units: String)

}
