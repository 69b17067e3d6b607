/*
 * Pairs an sbt scope with a FrameworkLookup in one SbtMessage.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import com.torronix.develocity.agent.sbt.internal.buildscan.tests.FrameworkLookup
import sbt.Scope

case class TestReportListenerInstalled(
  scope: Scope,
  frameworks: FrameworkLookup
) extends SbtMessage
