package com.torronix.develocity.agent.sbt.internal.buildscan.tests

/**
 * How a test framework names its test cases: class- and suite-based frameworks prefix each test name
 * with the name of its class or suite. Unknown is a test that no plan holds, Other one whose framework
 * is none of the known ones.
 */
sealed trait FrameworkKind

object FrameworkKind {
  case object ClassBased extends FrameworkKind
  case object SuiteBased extends FrameworkKind
  case object Unknown extends FrameworkKind
  case object Other extends FrameworkKind
}
