/*
 * Declares a sealed marker trait with no members or subtypes here.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache.marker

object Tags {
  sealed trait Marker
}
