/*
 * Holds two immutable capture switches, build logging and resource usage, behind a sealed trait
 * whose private case class is created by apply or the package-private default. Each with method
 * copies the instance with one flag changed and leaves the original untouched.
 */
package com.torronix.develocity.agent.sbt.api.configuration

sealed trait Capture {
  def buildLogging: Boolean
  def resourceUsage: Boolean

  def withBuildLogging(buildLogging: Boolean): Capture
  def withResourceUsage(resourceUsage: Boolean): Capture
}

object Capture {
  /**
   * Both default and apply without arguments start with both flags true.
   */
  private[develocity] def default: Capture = CaptureImpl(buildLogging = true, resourceUsage = true)
  def apply(buildLogging: Boolean = true, resourceUsage: Boolean = true): Capture = CaptureImpl(buildLogging, resourceUsage)

  private case class CaptureImpl(
    override val buildLogging: Boolean,
    override val resourceUsage: Boolean
  ) extends Capture {
    override def withBuildLogging(buildLogging: Boolean): Capture = {
      copy(buildLogging = buildLogging)
    }

    override def withResourceUsage(resourceUsage: Boolean): Capture = {
      copy(resourceUsage = resourceUsage)
    }
  }
}
