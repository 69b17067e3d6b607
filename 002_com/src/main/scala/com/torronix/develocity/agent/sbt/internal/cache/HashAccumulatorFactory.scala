/*
 * Wraps the given Guava Hasher in a new DefaultHashAccumulator.
 */
package com.torronix.develocity.agent.sbt.internal.cache

import com.google.common.hash.Hasher

object HashAccumulatorFactory {

  def newAccumulator(hasher: Hasher): HashAccumulator =
    new DefaultHashAccumulator(hasher)
}
