package com.torronix.develocity.agent.sbt.internal.buildscan.userdata

import com.torronix.enterprise.common.ref.MutableRef
import com.torronix.scan.eventmodel.sbt.{SbtUserLink_1_0, SbtUserNamedValue_1_0, SbtUserTag_1_0}
import com.torronix.scan.plugin.internal.events.BuildEventSink
import com.torronix.scan.plugin.internal.events.time.EventTimestamp
import com.torronix.scan.plugin.internal.logging.UserConsole

import scala.collection.mutable

/**
 * Emits the tags, links and custom values of a build scan. An item with a missing part, or with a
 * name longer than MaxNameLength or a value longer than MaxValueLength characters, is left out;
 * the left-out items are named in one warning at the end.
 */
class UserDataEmitter(sink: BuildEventSink, console: MutableRef[UserConsole]) {

  import UserDataEmitter._

  private val excluded = mutable.ListBuffer.empty[String]

  def emit(timestamp: EventTimestamp, event: AnyRef): Unit = {
    val problem = event match {
      case tag: SbtUserTag_1_0 => check("tag", tag.tag, name = true)
      case value: SbtUserNamedValue_1_0 => check("custom value name", value.name, name = true).orElse(check(s"custom value '${value.name}'", value.value, name = false))
      case link: SbtUserLink_1_0 => check("link label", link.label, name = true).orElse(check(s"link '${link.label}'", link.url, name = false))
      case _ => None
    }
    problem match {
      case Some(reason) => synchronized(excluded += reason)
      case None => sink.send(timestamp, event)
    }
  }

  /** Warns once about all left-out items, if any. */
  def warnAboutExcludedData(): Unit = synchronized {
    if (excluded.nonEmpty) {
      console.get.warn((s"${excluded.size} user data item(s) were not captured in the build scan:" +: excluded.map("- " + _)).mkString("\n"))
      excluded.clear()
    }
  }
}

object UserDataEmitter {
  val MaxNameLength = 256
  val MaxValueLength = 100000

  private def check(what: String, text: String, name: Boolean): Option[String] = {
    val limit = if (name) MaxNameLength else MaxValueLength
    if (text == null || text.isEmpty) Some(s"the $what is empty")
    else if (text.length > limit) Some(s"the $what is longer than $limit characters")
    else None
  }
}
