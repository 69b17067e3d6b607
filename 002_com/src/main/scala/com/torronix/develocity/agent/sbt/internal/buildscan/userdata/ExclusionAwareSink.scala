/*
 * Forwards tags, named values and links to the delegate sink unchanged. It also lets callers clear
 * the exclusion tracker it holds, which the factory sets to the same collector the delegate
 * dispatches through.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan.userdata

import com.torronix.scan.plugin.internal.events.time.EventTimestamp
import com.torronix.scan.plugin.internal.buildscan.userdata.{UserDataExclusionTracker, UserDataSink, UserLink, UserNamedValue, UserTag}

class ExclusionAwareSink(private val exclusionTracker: UserDataExclusionTracker, private val delegate: UserDataSink) extends UserDataSink {

  override def addTag(timestamp: EventTimestamp, tag: UserTag): Unit = {
    delegate.addTag(timestamp, tag)
  }

  override def addNamedValue(timestamp: EventTimestamp, value: UserNamedValue): Unit = {
    delegate.addNamedValue(timestamp, value)
  }

  override def addLink(timestamp: EventTimestamp, link: UserLink): Unit = {
    delegate.addLink(timestamp, link)
  }

  /**
   * Only the tracker is reset; the delegate is not touched.
   */
  def clearExclusions(): Unit = {
    exclusionTracker.clear()
  }
}
