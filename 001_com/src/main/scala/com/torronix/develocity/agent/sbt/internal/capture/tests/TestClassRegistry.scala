package com.torronix.develocity.agent.sbt.internal.capture.tests

import com.torronix.develocity.agent.sbt.internal.capture.tests.TestClassRegistry.TestClassInfo
import com.torronix.develocity.agent.sbt.internal.capture.taskoutcome.TaskOutcomeRecorderFactory
import com.torronix.develocity.agent.sbt.internal.capture.taskoutcome.TaskOutcomeFactory
import com.torronix.develocity.agent.sbt.internal.capture.RootPaths
import sbt.Tests.{InProcess, SubProcess}
import sbt.Tests

object TestClassRegistry {

  case class TestClassInfo(runPolicy: Tests.TestRunPolicy, framework: TestFrameworkKind)

}

/**
 * Maps test class names to their run policy and test framework.
 * Main purpose is to signal whether a given test is forked or not.
 */
class TestClassRegistry(testClassInfos: Map[String, TestClassInfo]) {

  def frameworkOf(className: String): TestFrameworkKind = {
    testClassInfos.get(className)
      .map(_.framework)
      .getOrElse(TestFrameworkKind.Unknown)
  }

  def isForked(className: String): Boolean = {
    // An unregistered class counts as forked because forall is true on None. Only an explicit
    // InProcess policy means not forked.
    testClassInfos.get(className).forall(_.runPolicy != InProcess)
  }

  def forkOptionsFor(className: String, fileRefFactory: RootPaths): Option[TaskOutcomeFactory] = {
    // Gives None both for unregistered classes and for any policy other than SubProcess.
    testClassInfos.get(className)
      .collectFirst { case TestClassInfo(policy: SubProcess, _) => TaskOutcomeRecorderFactory.create(policy.config, fileRefFactory) }
  }
}
