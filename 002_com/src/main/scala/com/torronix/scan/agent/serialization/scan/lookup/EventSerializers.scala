/*
 * Turns build scan events into the JSON lines of a spool file and reads such lines back.
 * `forEvent` keeps one `EventSerializer` per event class. `serialize` checks the event's class,
 * then renders it with `toJson`. `toJson` handles nested values and sends any other non-JDK object
 * back through `forEvent`, which lists its public instance fields. `line` wraps the JSON with
 * timestamp, sequence and type, and `read` parses exactly that layout.
 */
package com.torronix.scan.agent.serialization.scan.lookup

import java.lang.reflect.{Field, Modifier}
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

import scala.collection.JavaConverters._

/** An event in its spooled form: its type (the event class's simple name) and its content as JSON. */
final case class SerializedEvent(eventType: String, json: String)

/** A spooled event read back: when it happened and what it holds. */
final case class SpooledEvent(epochMillis: Long, sequence: Long, eventType: String, json: String)

/** Writes the events of one class as JSON objects of their public fields, in declaration order. */
final class EventSerializer private[lookup] (eventClass: Class[_]) {

  /**
   * Static fields are left out, so constants declared on an event class are not written.
   */
  private val fields: Seq[Field] = eventClass.getFields.toSeq.filter(f => !Modifier.isStatic(f.getModifiers))

  def serialize(event: AnyRef): SerializedEvent = {
    require(eventClass.isInstance(event), s"${event.getClass.getName} is not a ${eventClass.getName}")
    SerializedEvent(eventClass.getSimpleName, EventSerializers.toJson(event))
  }

  private[lookup] def fieldsOf(event: AnyRef): Seq[(String, AnyRef)] = fields.map(f => f.getName -> f.get(event))
}

object EventSerializers {

  private val serializers = new ConcurrentHashMap[Class[_], EventSerializer]()

  def forEvent(eventClass: Class[_]): EventSerializer =
    // computeIfAbsent creates each class's serializer once, even when several threads ask for it
    // at the same time.
    serializers.computeIfAbsent(eventClass, c => new EventSerializer(c))

  /** One spool line: `{"timestamp":…,"sequence":…,"type":"…","event":{…}}`. */
  def line(epochMillis: Long, sequence: Long, event: SerializedEvent): String =
    s"""{"timestamp":$epochMillis,"sequence":$sequence,"type":${quote(event.eventType)},"event":${event.json}}"""

  /**
   * The last group takes everything up to the final brace, so the nested braces of the event's
   * JSON stay inside it.
   */
  private val LinePattern = """\{"timestamp":(-?\d+),"sequence":(\d+),"type":"([^"]*)","event":(.*)\}""".r

  def read(line: String): SpooledEvent = line match {
    case LinePattern(millis, sequence, eventType, json) => SpooledEvent(millis.toLong, sequence.toLong, eventType, json)
    case _ => throw new IllegalArgumentException(s"Not a spooled event: ${line.take(80)}")
  }

  private[lookup] def toJson(value: Any): String = value match {
    case null => "null"
    case s: String => quote(s)
    case c: Character => quote(c.toString)
    case b: java.lang.Boolean => b.toString
    // NaN and infinities are not valid JSON numbers, so they are written as strings such as "NaN";
    // these cases must come before Number.
    case d: java.lang.Double if d.isNaN || d.isInfinite => quote(d.toString)
    case f: java.lang.Float if f.isNaN || f.isInfinite => quote(f.toString)
    case n: Number => n.toString
    case e: Enum[_] => quote(e.name)
    // Byte arrays must match before general arrays: bytes 1,2,3 become "AQID" rather than [1,2,3].
    case bytes: Array[Byte] => quote(Base64.getEncoder.encodeToString(bytes))
    case array: Array[_] => array.map(toJson).mkString("[", ",", "]")
    case map: java.util.Map[_, _] => map.asScala.map { case (k, v) => quote(String.valueOf(k)) + ":" + toJson(v) }.mkString("{", ",", "}")
    case items: java.lang.Iterable[_] => items.asScala.map(toJson).mkString("[", ",", "]")
    case optional: java.util.Optional[_] => if (optional.isPresent) toJson(optional.get) else "null"
    // JDK values such as a URI or File become their toString text, so reflection is never used on
    // JDK classes.
    case jdkValue: AnyRef if jdkValue.getClass.getName.startsWith("java.") => quote(jdkValue.toString)
    case event: AnyRef => forEvent(event.getClass).fieldsOf(event).map { case (k, v) => quote(k) + ":" + toJson(v) }.mkString("{", ",", "}")
  }

  def toJsonString(s: String): String = quote(s)

  private def quote(s: String): String = {
    val out = new StringBuilder("\"")
    s.foreach {
      case '"' => out ++= "\\\""
      case '\\' => out ++= "\\\\"
      case '\n' => out ++= "\\n"
      case '\r' => out ++= "\\r"
      case '\t' => out ++= "\\t"
      case c if c < ' ' => out ++= f"\\u${c.toInt}%04x"
      case c => out += c
    }
    out.append('"').toString
  }
}
