/*
 * Builds a lookup from each test name to a run entry that pairs its group's run policy with the
 * detected framework kind. Every framework's fingerprints are paired with that framework. A test
 * takes the first pair whose fingerprint TestFramework.matches its own. The framework's class name
 * is then mapped to a kind, and FrameworkKind.Other is used when nothing matches. getPlan returns
 * a fixed empty lookup, separate from what buildPlan produces.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan.tests

import sbt.Tests.Group
import sbt.testing.{Fingerprint, Framework}
import sbt.TestFramework

private[tests] object TestPlanBuilder {

  def getPlan: FrameworkLookup2 = plan

  private val plan = new FrameworkLookup2(Map.empty)

  def buildPlan(testGroups: List[Group], frameworks: List[Framework]): FrameworkLookup2 = {
    val allFingerprints = frameworks.flatMap(pairFingerprints)

    def findFramework(fingerprint: Fingerprint): FrameworkKind = {
      class FrameworkMatcher extends PartialFunction[(Fingerprint, Framework), FrameworkKind] {
        override def isDefinedAt(x: (Fingerprint, Framework)): Boolean = matches(x)

        override def apply(x: (Fingerprint, Framework)): FrameworkKind = FrameworkLookup.fromClassName(x._2.getClass.getName)

        private def matches(x: (Fingerprint, Framework)) = {
          TestFramework.matches(x._1, fingerprint)
        }
      }

      // Search order follows the frameworks list, then each framework's fingerprint order, so an
      // earlier framework wins a shared match.
      allFingerprints
        .collectFirst(new FrameworkMatcher)
        .getOrElse(FrameworkKind.Other)
    }

    val items = testGroups
      .map(group => group -> group.runPolicy)
      .flatMap { case (group, policy) =>
        group.tests
          .map(test => test -> findFramework(test.fingerprint))
          .map { case (test, kind) => test.name -> new FrameworkLookup2.TestRunEntry(policy, kind) }
      }.toMap
    new FrameworkLookup2(items)
  }

  private def pairFingerprints(framework: Framework) = framework.fingerprints().map(_ -> framework)
}
