/*
 * Cause value shared by the local and remote disabled statuses.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache.status

object NotEnabled extends Cause
