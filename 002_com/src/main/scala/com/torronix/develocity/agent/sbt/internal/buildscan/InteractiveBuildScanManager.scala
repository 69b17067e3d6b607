package com.torronix.develocity.agent.sbt.internal.scan

import scala.io.Source
import scala.util.Using
import scala.util.matching.Regex

import com.torronix.develocity.agent.sbt.internal.SbtContext
import com.torronix.develocity.agent.sbt.internal.listeners._
import com.torronix.develocity.agent.sbt.internal.scan.CommandHandler.ResultClassifier
import sbt.State.StateOpsImpl
import sbt.{Inc, Keys}

class InteractiveBuildScanManager private[scan](private var context: SbtContext) extends BasicActor {

  private val historyLinePattern: Regex = "\\d+:(.*)$".r
  private var session: CommandHandler = _
  private var taskIncomplete = false

  def onMessage(msg: SbtMessage): Unit = msg match {
    case _: TaskEngineStart =>
      val currentCommands = this.currentCommands
      // forall is true on Nil, so an empty command list still starts a session.
      if (currentCommands.forall(isTrackedCommand)) {
        val listener = new BuildScanListener(currentCommands, background = false, context)
        val candidate = ScanManagerFactory.createWithListener(listener, context)
        candidate.start()
        session = candidate
      }

    case reloaded: BuildReloaded =>
      context = reloaded.newCtx

    case tc: TaskComplete =>
      tc.result match {
        // Any Inc marks the whole run as failed; only resetSession clears the flag.
        case _: Inc => taskIncomplete = true
        case _      =>
      }

    // Without a session, cancel and stop fall through to the catch-all and are ignored.
    case BuildCancelled if session != null =>
      session.complete(ResultClassifier.Cancelled)
      resetSession()

    case _: TaskEngineStop if session != null =>
      session.complete(if (taskIncomplete) ResultClassifier.Failed else ResultClassifier.Successful)
      resetSession()

    case _ =>
  }

  private def resetSession(): Unit = {
    session = null
    taskIncomplete = false
  }

  private def currentCommands: List[String] = {
    val state = context.getCurrentState
    // In-memory history is preferred; the history file is read only when it has no current entry.
    state.history.currentOption
      .map(_.commandLine)
      .orElse(readLastHistoryEntry)
      .map(CommandPolicy.withProjectPrefix(state, _))
      .getOrElse(Nil)
  }

  private def readLastHistoryEntry: Option[String] =
    StateOpsImpl(context.getCurrentState).get(Keys.historyPath.key).flatten match {
      case Some(file) if file.exists() =>
        Using(Source.fromFile(file)) { source =>
          // Keeps the last non-empty line; an empty file gives "", which fails the pattern.
          val lastLine = source.getLines().foldLeft("") { (last, line) => if (line.nonEmpty) line else last }
          lastLine match {
            // "12:compile" yields "compile".
            case historyLinePattern(c) => Some(c)
            case _ => None
          }
        }.getOrElse(None)
      case _ => None
    }

  private def isTrackedCommand(command: String): Boolean = CommandPolicy.isTrackable(command)

  override def toString = "InteractiveBuildScanManager"

  /**
   * Any message that is not an SbtMessage throws ClassCastException here.
   */
  override def receive(msg: Any): Unit = onMessage(msg.asInstanceOf[SbtMessage])

}
