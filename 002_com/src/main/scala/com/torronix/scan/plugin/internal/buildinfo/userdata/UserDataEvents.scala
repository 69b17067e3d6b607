package com.torronix.scan.plugin.internal.buildinfo.userdata

import com.torronix.scan.eventmodel.sbt.{SbtUserLink_1_0, SbtUserNamedValue_1_0, SbtUserTag_1_0}

/** The build scan events of the tags, links and custom values a build adds. */
object UserDataEvents {
  def tag(tag: String): SbtUserTag_1_0 = new SbtUserTag_1_0(tag)

  def link(label: String, url: String): SbtUserLink_1_0 = new SbtUserLink_1_0(label, url)

  def customValue(name: String, value: String): SbtUserNamedValue_1_0 = new SbtUserNamedValue_1_0(name, value)
}
