/*
 * An sbt message that carries a build cache hit's key bytes, the originating build invocation id
 * and its execution time in milliseconds.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

case class BuildCacheHitMetadata(cacheKey: Array[Byte], originBuildInvocationId: String, originExecutionTimeMs: Long) extends SbtMessage
