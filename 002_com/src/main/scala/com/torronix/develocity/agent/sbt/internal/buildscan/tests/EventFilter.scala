package com.torronix.develocity.agent.sbt.internal.buildscan.tests

import sbt.testing.{Event, Status}

object EventFilter {

  /** A test that failed or ended with an error; skipped, ignored, canceled and pending tests are no failures. */
  def isFailure(event: Event): Boolean = event.status match {
    case Status.Failure | Status.Error => true
    case _ => false
  }
}
