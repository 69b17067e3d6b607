/*
 * Carries a named suite's scope and outcome, which is either a thrown error or an sbt test result.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import scala.util.Either
import sbt.Scope
import sbt.protocol.testing

case class TestSuiteFinished(
  scope: Scope,
  name: String,
  result: Either[Throwable, testing.TestResult]
) extends SbtMessage
