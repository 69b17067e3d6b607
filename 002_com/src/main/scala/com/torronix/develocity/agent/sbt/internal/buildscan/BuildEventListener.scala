package com.torronix.develocity.agent.sbt.internal.buildscan

import java.util.concurrent.ConcurrentHashMap

import com.torronix.develocity.agent.sbt.internal.buildscan.CommandHandler.ResultClassifier
import com.torronix.develocity.agent.sbt.internal.listeners.{BasicActor, SbtExit, SbtMessage}

import scala.collection.JavaConverters._

/**
 * Knows the build scans of commands still being captured. When sbt exits with one still open (e.g.
 * sbt stopped in the middle of a command, or the `exit` command's own scan), that scan ends as
 * cancelled: nothing is published and its spool is dropped.
 */
final class BuildEventListener private () extends BasicActor[SbtMessage] {

  private val open = ConcurrentHashMap.newKeySet[CommandHandler]()

  private[buildscan] def register(handler: CommandHandler): Unit = open.add(handler)

  /** Whether the handler was still open; only the caller that gets true ends its scan. */
  private[buildscan] def unregister(handler: CommandHandler): Boolean = open.remove(handler)

  override def receive(msg: SbtMessage): Unit = msg match {
    case SbtExit => open.asScala.toList.foreach(_.complete(ResultClassifier.Cancelled))
    case _ =>
  }

  override def toString: String = "BuildEventListener"
}

object BuildEventListener {
  private val listener = new BuildEventListener

  def instance(): BuildEventListener = listener
}
