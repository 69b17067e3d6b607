package com.torronix.develocity.agent.sbt.internal

import com.torronix.console.text.TextListener
import com.torronix.develocity.agent.sbt.internal.listeners.{LogMessage, SbtMessageBus}

/** Publishes console text on the message bus as a log message of no task. */
class MessageBusTextListener(messageBus: SbtMessageBus) extends TextListener {
  override def text(text: String): Unit = messageBus.publish(LogMessage(text, None))
}
