/*
 * Wraps a HashCode as a Gradle build cache key.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import org.gradle.caching.internal.BuildCacheKeyInternal
import org.gradle.internal.hash.HashCode

case class SbtCacheKey(getHashCodeInternal: HashCode) extends BuildCacheKeyInternal {
  override def getHashCode: String = getHashCodeInternal.toString

  /**
   * toString and getHashCode return the same text, so a key prints as its hash.
   */
  override def toString: String = getHashCode
}
