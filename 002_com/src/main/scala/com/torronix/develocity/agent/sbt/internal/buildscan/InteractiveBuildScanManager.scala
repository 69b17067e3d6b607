/*
 * Runs one build scan for each run of the task engine in the interactive shell. On engine start it
 * finds the current command, or else the last command in the shell history. If that command can be
 * tracked, it starts a new session. Failed task results recorded during that run decide whether
 * the session completes as failed or successful when the engine stops. A cancellation completes
 * the session as cancelled instead. Both ways of ending then clear the session and the failure
 * flag.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import java.io.File

import scala.io.Source
import scala.util.Using
import scala.util.matching.Regex

import com.torronix.develocity.agent.sbt.internal.ContextProvider
import com.torronix.develocity.agent.sbt.internal.listeners._
import com.torronix.develocity.agent.sbt.internal.buildscan.CommandHandler.ResultClassifier
import sbt.Inc

/**
 * For sbt without command events: in the interactive shell, each run of the task engine gets its
 * own scan, of the command found in the history.
 */
private class InteractiveBuildScanManager(contextAccess: ContextProvider) extends BasicActor[SbtMessage] {

  /**
   * A history line is a number, a colon, then the command: "42:compile" yields "compile".
   */
  private val historyLinePattern: Regex = "\\d+:(.*)$".r
  private var session: CommandHandler = _
  private var taskIncomplete = false

  def onMessage(msg: SbtMessage): Unit = msg match {
    case _: TaskEngineStart =>
      val currentCommands = this.currentCommands
      // An empty list passes this check, so a session starts even when no command could be found.
      if (currentCommands.forall(isTrackedCommand)) {
        val listener = ScanManagerFactory.newListener(currentCommands, contextAccess, isCommandAware = false)
        val candidate = ScanManagerFactory.createWithListener(listener, contextAccess)
        candidate.start()
        session = candidate
      }

    case tc: TaskComplete[_] =>
      tc.result match {
        // An Inc during a session marks the whole run as failed; only resetSession clears the flag.
        case _: Inc if session != null => taskIncomplete = true
        case _      =>
      }

    case BuildCancelled if session != null =>
      session.complete(ResultClassifier.Cancelled)
      resetSession()

    case _: TaskEngineStop if session != null =>
      // The flag set by any Inc during this run picks Failed over Successful.
      session.complete(if (taskIncomplete) ResultClassifier.Failed else ResultClassifier.Successful)
      resetSession()

    case _ =>
  }

  private def resetSession(): Unit = {
    session = null
    taskIncomplete = false
  }

  private def currentCommands: List[String] = {
    val state = contextAccess.context.getCurrentState
    state.currentCommand
      .orElse(state.historyFile.flatMap(readLastHistoryEntry))
      .map(CommandPolicy.withProjectPrefix(state.currentProjectCommand, _))
      .getOrElse(Nil)
  }

  /**
   * Yields the last non-empty line of the file, reduced to its command. A missing file, an empty
   * file, a line that does not match the pattern, or a read error all give None.
   */
  private def readLastHistoryEntry(file: File): Option[String] =
    if (!file.exists()) None
    else Using(Source.fromFile(file)) { source =>
      val lastLine = source.getLines().foldLeft("") { (last, line) => if (line.nonEmpty) line else last }
      lastLine match {
        case historyLinePattern(c) => Some(c)
        case _ => None
      }
    }.getOrElse(None)

  private def isTrackedCommand(command: String): Boolean = CommandPolicy.isTrackable(command)

  override def toString = "InteractiveBuildScanManager"

  override def receive(msg: SbtMessage): Unit = onMessage(msg)

}
