/*
 * Wraps a Gradle HashCode as a build cache key.
 */
package com.torronix.develocity.agent.sbt.internal.cache

import org.gradle.caching.internal.BuildCacheKeyInternal
import org.gradle.internal.hash.HashCode

object SbtCacheKeys {

  case class SbtBuildCacheKey(private val key: HashCode) extends BuildCacheKeyInternal {
    override def getHashCodeInternal: HashCode = key
    /**
     * toString delegates here, so the key prints as the hash's own string form.
     */
    override def getHashCode: String = getHashCodeInternal.toString
    override def toString: String = getHashCode
  }

}
