package com.torronix.develocity.agent.sbt.internal.buildscan.tests

import com.torronix.develocity.agent.sbt.internal.buildscan.tests.FrameworkKind._
import sbt.TestFrameworks

/**
 * The framework kind of each test class name.
 */
trait FrameworkLookup {

  def kindOf(className: String): FrameworkKind

  def lookup(className: String): FrameworkKind = kindOf(className)
}

object FrameworkLookup {

  /**
   * These are matched by implementation class name but have no sbt TestFrameworks constant.
   */
  private val customFrameworkNames = Set(
    "utest.runner.Framework"
  )

  /**
   * Checks run in this order, so a name listed for several frameworks resolves to the first match.
   */
  def fromClassName(name: String): FrameworkKind = {
    // lookup by known framework implementation class name
    if (TestFrameworks.JUnit.implClassNames.contains(name)) {
      ClassBased
    } else if (TestFrameworks.MUnit.implClassNames.contains(name)) {
      ClassBased
    } else if (TestFrameworks.ScalaCheck.implClassNames.contains(name)) {
      SuiteBased
    } else if (customFrameworkNames.contains(name)) {
      SuiteBased
    } else { // don't know
      Other
    }
  }

}
