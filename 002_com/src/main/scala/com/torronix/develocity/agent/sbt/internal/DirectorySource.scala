/*
 * `asDirectories` yields Some only for SbtDirectories instances.
 */
package com.torronix.develocity.agent.sbt.internal

trait DirectorySource {

  def asDirectories: Option[SbtDirectories] = {
    this match {
      case d: SbtDirectories => Some(d)
      case _ => None
    }
  }
}
