/*
 * Cause value held by ServerRequired when no server was given.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache.status

object NoServer extends Cause
