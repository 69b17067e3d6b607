/*
 * Carries the throwables a build failed with, built only through the companion's apply as a
 * private case class.
 */
package com.torronix.develocity.agent.sbt.api.configuration

sealed trait BuildResult {
	def failures: Seq[Throwable]
}

private object BuildResult {
  private case class BuildResultImpl(override val failures: Seq[Throwable]) extends BuildResult

  /**
   * Stores the given sequence as is, so an empty sequence means no failures.
   */
  def apply(failures: Seq[Throwable]): BuildResult = BuildResultImpl(failures)
}
