/*
 * Common supertype of Available and the Unavailable build cache statuses.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache.status

trait Status
