package com.torronix.scan.plugin.internal.events

import com.torronix.scan.agent.serialization.scan.lookup.EventSerializer
import com.torronix.scan.plugin.internal.events.spool.EventSpooler
import com.torronix.scan.plugin.internal.events.time.EventTimestamp

/** Takes build scan events. */
trait BuildEventSink {
  def send(timestamp: EventTimestamp, event: AnyRef): Unit
}

/** An event whose time is fixed now and whose content is given later; one never committed is dropped. */
trait DeferredEvent[T] {
  def commit(event: T): Unit
}

/** Serializes events and hands them to the spooler. */
class EventEmitter(spooler: EventSpooler, serializerFor: Class[_] => EventSerializer) extends BuildEventSink {

  def emit(timestamp: EventTimestamp, event: AnyRef): Unit =
    spooler.append(timestamp, serializerFor(event.getClass).serialize(event))

  override def send(timestamp: EventTimestamp, event: AnyRef): Unit = emit(timestamp, event)

  /** The event is spooled when committed, with this timestamp. */
  def deferred[T <: AnyRef](timestamp: EventTimestamp): DeferredEvent[T] = (event: T) => emit(timestamp, event)
}
