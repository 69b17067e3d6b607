/*
 * Plugin Hasher that can also produce the accumulated Guava HashCode.
 */
package com.torronix.develocity.agent.sbt.internal.cache

import com.torronix.develocity.agent.sbt.api.experimental.hash.Hasher
import com.google.common.hash.HashCode

trait HashAccumulator extends Hasher {

  def hash(): HashCode
}
