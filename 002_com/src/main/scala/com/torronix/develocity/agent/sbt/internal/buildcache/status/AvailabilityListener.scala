/*
 * Pushes true to setAvailable only when getStatus returns the Available singleton.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache.status

trait AvailabilityListener {
  def setAvailable(available: Boolean): Unit
  def getStatus: Status

  def updateAvailability(): Unit = {
    setAvailable(Available == getStatus)
  }
}
