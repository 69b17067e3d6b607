package com.torronix.develocity.agent.sbt.internal.buildscan.tests

import sbt.Tests
import sbt.protocol.testing.TestResult

object ResultProvider {

  /** The result before the first run: no suites, no events, no runs. */
  val empty: TestRunResult = TestRunResult(Tests.Output(TestResult.Passed, Map.empty, Nil), Map.empty, 0)
}
