package com.torronix.develocity.agent.sbt.internal.listeners

import com.torronix.develocity.agent.sbt.internal.logging.StackTraces._
import sbt.util.Logger

import java.nio.channels.ClosedChannelException
import scala.collection.concurrent
import scala.util.control.NonFatal

object SbtMessageBus {}

class SbtMessageBus(logger: Logger) {

  private type Subscriber = BasicActor[SbtMessage]
  private type Token      = Object

  private val subscribers = concurrent.TrieMap.empty[Token, Subscriber]

  @volatile private var silentState = false

  /**
   * Suppresses publish while f runs and restores the prior flag even if f throws, so nested calls
   * keep the outer setting. The flag is shared, so other threads are muted too.
   */
  def silent(f: => Unit): Unit = {
    val previous = silentState
    try {
      silentState = true
      f
    } finally {
      silentState = previous
    }
  }

  /**
   * A throwing subscriber is logged and skipped, so the remaining subscribers still receive msg.
   * A subscriber unsubscribed while msg is handed out (e.g. a build scan listener that an earlier
   * subscriber ended) does not receive it.
   */
  def publish(msg: SbtMessage): Unit =
    if (!silentState) {
      subscribers.foreach { case (token, listener) =>
        if (subscribers.contains(token)) try {
          listener.send(msg)
        } catch {
          case NonFatal(e) =>
            try {
              logger.error(s"Exception while calling listener: ${e.toString}")
              logger.error(stackTraceOf(e))
            } catch {
              // If the logger's channel is closed, report the failure on stderr instead.
              case _: ClosedChannelException =>
                Console.err.println(s"Exception while calling listener: ${e.toString}")
                Console.err.println(stackTraceOf(e))
            }
        }
      }
    }

  def subscribe(subscriber: Subscriber): Token = {
    // A fresh object serves as the unique subscription token.
    val token = new Object
    subscribers(token) = subscriber
    token
  }

  def unsubscribe(token: Token): Boolean = subscribers.remove(token).isDefined
}
