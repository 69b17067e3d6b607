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

  def deferred[T <: AnyRef](timestamp: EventTimestamp): DeferredEvent[T] = new DeferredEvent[T] {
    private var committed = false

    override def commit(event: T): Unit = synchronized {
      if (committed) throw new IllegalStateException("The deferred event was already committed")
      committed = true
      emit(timestamp, event)
    }
  }
}
