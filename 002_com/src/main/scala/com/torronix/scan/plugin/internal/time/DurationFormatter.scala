/*
 * Writes a duration in words, largest unit first, leaving out units that come to zero; under one
 * second it falls back to whole milliseconds.
 */
package com.torronix.scan.plugin.internal.time

import java.time.Duration

/** Durations for people: "7 days", "1 day 2 hours", "90 seconds" becomes "1 minute 30 seconds". */
object DurationFormatter {

  private val units = List("day" -> 86400L, "hour" -> 3600L, "minute" -> 60L, "second" -> 1L)

  def format(duration: Duration): String = {
    val parts = units.foldLeft((duration.getSeconds, List.empty[String])) { case ((rest, acc), (name, size)) =>
      val n = rest / size
      (rest % size, if (n > 0) acc :+ s"$n $name${if (n == 1) "" else "s"}" else acc)
    }._2
    val millis = duration.getNano / 1000000
    // Example: 1.5 seconds gives "1 second", because the 500 ms only show when every unit comes to
    // zero.
    if (parts.nonEmpty) parts.mkString(" ") else s"$millis ms"
  }
}
