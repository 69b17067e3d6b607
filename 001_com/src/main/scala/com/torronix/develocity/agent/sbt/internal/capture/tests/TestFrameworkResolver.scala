package com.torronix.develocity.agent.sbt.internal.capture.tests

import com.torronix.develocity.agent.sbt.internal.capture.tests.TestFrameworkKind._
import sbt.TestFrameworks

object TestFrameworkResolver {

  /**
   * These are matched by implementation class name but have no sbt TestFrameworks constant; they
   * resolve to Custom.
   */
  private val customFrameworkNames = Set(
    "utest.runner.Framework"
  )

  /**
   * Checks run in this order, so a name listed for several frameworks resolves to the first match.
   */
  def resolve(name: String): TestFrameworkKind = {
    // lookup by known framework implementation class name
    if (TestFrameworks.JUnit.implClassNames.contains(name)) {
      JUnit
    } else if (TestFrameworks.MUnit.implClassNames.contains(name)) {
      MUnit
    } else if (TestFrameworks.ScalaCheck.implClassNames.contains(name)) {
      ScalaCheck
    } else if (customFrameworkNames.contains(name)) {
      Custom
    } else { // don't know
      Unknown
    }
  }

}
