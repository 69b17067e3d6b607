package com.torronix.scan.plugin.internal.events.time

/**
 * When an event happened, in milliseconds since the epoch. `sequence` orders events taken in the
 * same millisecond by one clock.
 */
final case class EventTimestamp(epochMillis: Long, sequence: Long) extends Ordered[EventTimestamp] {
  def compare(that: EventTimestamp): Int =
    if (epochMillis != that.epochMillis) java.lang.Long.compare(epochMillis, that.epochMillis)
    else java.lang.Long.compare(sequence, that.sequence)
}

/** A clock whose timestamps never go backwards, even when the system time does. */
class Clock(millis: () => Long) {
  private var last = EventTimestamp(Long.MinValue, 0)

  def now: EventTimestamp = synchronized {
    val time = math.max(millis(), last.epochMillis)
    last = EventTimestamp(time, if (time == last.epochMillis) last.sequence + 1 else 0)
    last
  }

  def currentTimeMillis(): Long = millis()
}

object Clock {
  private val systemClock = new Clock(() => System.currentTimeMillis())

  def system(): Clock = systemClock
}
