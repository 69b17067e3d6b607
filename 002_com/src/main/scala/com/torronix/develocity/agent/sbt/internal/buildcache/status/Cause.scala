/*
 * Marker type for the reasons held by the unavailable cache statuses.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache.status

trait Cause
