/*
 * Carries a scope, an optional sbt test result, and string-keyed event lists as an SbtMessage.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import sbt.Scope
import sbt.protocol.testing
import sbt.testing.Event

case class TestCaseFinished(
  scope: Scope,
  result: Option[testing.TestResult],
  detail: Map[String, Seq[Event]]
) extends SbtMessage
