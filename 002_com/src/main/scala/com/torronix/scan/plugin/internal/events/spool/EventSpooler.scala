package com.torronix.scan.plugin.internal.events.spool

import java.io.{BufferedWriter, File, FileOutputStream, OutputStreamWriter}
import java.nio.charset.StandardCharsets
import java.util.UUID

import com.torronix.scan.agent.serialization.scan.lookup.{EventSerializers, SerializedEvent}
import com.torronix.scan.plugin.internal.events.time.EventTimestamp
import com.torronix.scan.plugin.internal.logging.InternalLogger
import com.torronix.scan.plugin.internal.runtime.environment.AgentEnvironment

/** The events of one build scan, written to a file as they come (one JSON line each). */
trait EventSpooler {
  def append(timestamp: EventTimestamp, event: SerializedEvent): Unit

  def close(): SpooledEvents
}

/** The result of spooling: the file, if one was written without error, and how many events it holds. */
final case class SpooledEvents(file: Option[File], eventCount: Int)

object EventSpooler {

  /** The first line of a spool names the agent that wrote it. */
  val AgentEventType = "Agent"

  def create(environment: AgentEnvironment, spoolDirectory: File, logger: InternalLogger): EventSpooler =
    new FileEventSpooler(environment, spoolDirectory, logger)
}

private final class FileEventSpooler(environment: AgentEnvironment, directory: File, logger: InternalLogger) extends EventSpooler {

  private val file = new File(directory, s"scan-${System.currentTimeMillis()}-${UUID.randomUUID()}.jsonl")
  private var writer: Option[BufferedWriter] = open()
  private var count = 0

  private def open(): Option[BufferedWriter] = try {
    directory.mkdirs()
    val w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))
    w.write(EventSerializers.line(0, 0, SerializedEvent(EventSpooler.AgentEventType,
      s"""{"tool":"${environment.tool.shortName}","agentVersion":"${environment.agentVersion.asString()}"}""")))
    w.newLine()
    Some(w)
  } catch {
    case e: java.io.IOException =>
      logger.error(s"Could not create the build scan spool file $file; no build scan will be captured", e)
      None
  }

  override def append(timestamp: EventTimestamp, event: SerializedEvent): Unit = synchronized {
    writer.foreach { w =>
      try {
        w.write(EventSerializers.line(timestamp.epochMillis, timestamp.sequence, event))
        w.newLine()
        count += 1
      } catch {
        case e: java.io.IOException =>
          logger.error(s"Could not write to the build scan spool file $file; no build scan will be published", e)
          w.close()
          file.delete()
          writer = None
      }
    }
  }

  override def close(): SpooledEvents = synchronized {
    val result = writer.map { w =>
      w.close()
      SpooledEvents(Some(file), count)
    }
    writer = None
    result.getOrElse(SpooledEvents(None, count))
  }
}

/** Used when there is no place to spool to: every event is dropped. */
object NoopEventSpooler {
  val INSTANCE: EventSpooler = new EventSpooler {
    override def append(timestamp: EventTimestamp, event: SerializedEvent): Unit = ()
    override def close(): SpooledEvents = SpooledEvents(None, 0)
  }
}
