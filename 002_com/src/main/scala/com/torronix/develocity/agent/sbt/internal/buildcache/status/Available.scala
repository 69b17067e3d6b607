/*
 * Singleton Status that AvailabilityListener treats as the one available state.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache.status

object Available extends Status
