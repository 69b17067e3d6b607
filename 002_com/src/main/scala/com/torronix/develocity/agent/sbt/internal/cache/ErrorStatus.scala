package com.torronix.develocity.agent.sbt.internal.cache

/**
 * Captures whether an error has been recorded.
 */
trait ErrorStatus
