/*
 * Builds a logger on sbt's global logger context and the console appenders that can feed it. A
 * caller makes an appender with one of the two factory methods and passes it to createLogger.
 * Console text goes either to a MessageBusTextListener on the message bus or to an
 * AnsiTextListener with a timestamp and event sink.
 */
package sbt.internal.util

import com.torronix.develocity.agent.sbt.internal.listeners.SbtMessageBus
import com.torronix.output.listener.ListenerConsoleOutput
import com.torronix.scan.plugin.internal.events.BuildEventSink
import com.torronix.scan.plugin.internal.events.time.EventTimestamp
import com.torronix.develocity.agent.sbt.internal.{AnsiTextListener, MessageBusTextListener}
import sbt.util.Level.Info
import sbt.util.LoggerContext.globalContext

/*
 * Utility factory methods allowing access to package private details of sbt Logging.
 */
object BuildScanLoggerFactory {
  private val loggerName = "buildScan"

  def createLogger(appender: Appender): ManagedLogger = {
    val logger = globalContext.logger(name = loggerName, channelName = None, execId = None)
    // Clearing first leaves only the given appender at Info level, so repeated calls do not stack
    // appenders on the shared name.
    globalContext.clearAppenders(loggerName)
    globalContext.addAppender(loggerName, appender -> Info)
    logger
  }

  def consoleAppender(messageBus: SbtMessageBus): Appender =
    ConsoleAppender(new ListenerConsoleOutput(new MessageBusTextListener(messageBus)))

  def timestampedConsoleAppender(timestamp: EventTimestamp, eventSink: BuildEventSink): Appender =
    ConsoleAppender(new ListenerConsoleOutput(new AnsiTextListener(timestamp, eventSink)))
}
