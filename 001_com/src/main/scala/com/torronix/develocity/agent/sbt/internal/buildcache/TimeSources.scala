/*
 * Gives build operations their timestamps from the system wall clock, in milliseconds.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import org.gradle.internal.operations.BuildOperationTimeSupplier

object TimeSources {
  object SystemTimeSupplier extends BuildOperationTimeSupplier {
    override def getCurrentTime: Long = System.currentTimeMillis()
  }
}
