package com.torronix.develocity.agent.sbt.internal.buildscan.tests

import com.torronix.develocity.agent.sbt.internal.buildscan.tests.FrameworkLookup2.TestRunEntry
import sbt.Tests.{InProcess, SubProcess}
import sbt.{ForkOptions, Tests}

object FrameworkLookup2 {

  class TestRunEntry(val runPolicy: Tests.TestRunPolicy, val framework: FrameworkKind)

}

/**
 * Maps test class names to their run policy and test framework.
 * Main purpose is to signal whether a given test is forked or not.
 */
class FrameworkLookup2(testClassInfos: Map[String, TestRunEntry]) extends FrameworkLookup {

  override def kindOf(className: String): FrameworkKind = {
    testClassInfos.get(className)
      .map(_.framework)
      .getOrElse(FrameworkKind.Unknown)
  }

  def isForked(className: String): Boolean = {
    // An unregistered class counts as forked because forall is true on None. Only an explicit
    // InProcess policy means not forked.
    testClassInfos.get(className).forall(_.runPolicy != InProcess)
  }

  def forkOptionsFor(className: String): Option[ForkOptions] = {
    // Gives None both for unregistered classes and for any policy other than SubProcess.
    testClassInfos.get(className).map(_.runPolicy).collectFirst { case policy: SubProcess => policy.config }
  }
}
