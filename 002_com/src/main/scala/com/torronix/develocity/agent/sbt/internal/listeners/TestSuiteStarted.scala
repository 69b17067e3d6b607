/*
 * Carries only a suite's scope and name as an SbtMessage, with no result field.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import sbt.Scope

case class TestSuiteStarted(
  scope: Scope,
  name: String,
) extends SbtMessage
