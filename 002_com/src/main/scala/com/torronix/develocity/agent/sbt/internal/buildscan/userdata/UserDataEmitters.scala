/*
 * A single factory call builds a UserDataEmitter around the given event sink and the console
 * reference it warns through.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan.userdata

import com.torronix.enterprise.common.ref.MutableRef
import com.torronix.scan.plugin.internal.events.BuildEventSink
import com.torronix.scan.plugin.internal.logging.UserConsole

object UserDataEmitters {
  def create(sink: BuildEventSink, console: MutableRef[UserConsole]): UserDataEmitter = new UserDataEmitter(sink, console)
}
