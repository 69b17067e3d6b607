package com.torronix.develocity.agent.sbt.internal.cache

/**
 * Indicates that no error has been recorded.
 */
case object NoError extends ErrorStatus
