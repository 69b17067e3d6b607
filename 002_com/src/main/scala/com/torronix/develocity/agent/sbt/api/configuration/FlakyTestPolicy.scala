/*
 * Closed set of two policies for flaky tests: DoNotFail and Fail.
 */
package com.torronix.develocity.agent.sbt.api.configuration

sealed trait FlakyTestPolicy

object FlakyTestPolicy {
  case object DoNotFail extends FlakyTestPolicy
  case object Fail extends FlakyTestPolicy
}
