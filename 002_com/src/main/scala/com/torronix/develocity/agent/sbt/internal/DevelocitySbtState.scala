package com.torronix.develocity.agent.sbt.internal

import sbt.*

import java.io.File

/**
 * Captures all sbt [[State]] information that is interesting and accessible to Develocity.
 */
case class DevelocitySbtState(
  currentCommand: Option[String],
  remainingCommands: List[String],
  interactive: Boolean,
  onFailure: Option[String],
  historyFile: Option[File],
  currentProjectCommand: Option[String],
  isFailure: Boolean
) {

  /**
   * In interactive mode this is a failure if onFailure was set here, is cleared in newState, and
   * that command is all newState has left. Otherwise a non-zero Exit counts as a failure.
   */
  def fromState(newState: State): DevelocitySbtState = {
    val failed = if (interactive) {
      onFailure.isDefined &&
        newState.onFailure.isEmpty && // the on-failure command has been consumed, so the command failed
        newState.remainingCommands.map(_.commandLine) == onFailure.toList
    } else {
      newState.next match {
        case e: State.Return => e.result match {
          case exit: Exit => exit.code != 0
          case _ => false
        }
        case _ => false
      }
    }
    DevelocitySbtStateFactory.toState(newState, failed)
  }

  def withoutFailureWall: DevelocitySbtState = {
    // Keeps the first FailureWall and everything after it: [a, b, wall, c] gives [wall, c], and no
    // wall gives Nil.
    val remainingWithoutWall = remainingCommands.dropWhile(_ != BasicCommandStrings.FailureWall)

    onFailure match {
      case None if remainingWithoutWall.isEmpty => this.copy(isFailure = true)
      case None => this.copy(remainingCommands = remainingWithoutWall)

      // Re-inject on-failure as an explicit command.
      case Some(value) => this.copy(remainingCommands = value :: remainingWithoutWall, onFailure = None)
    }
  }
}
