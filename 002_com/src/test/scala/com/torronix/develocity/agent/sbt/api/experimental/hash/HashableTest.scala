/*
 * Checks that hashing a Tests.Argument keeps its argument boundaries.
 */
package com.torronix.develocity.agent.sbt.api.experimental.hash

import com.google.common.hash.Hashing
import com.torronix.develocity.agent.sbt.internal.cache.HashAccumulatorFactory
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import sbt.{TestFrameworks, TestOption, Tests}

class HashableTest {

  /**
   * Hashes one TestOption through Hashable into a murmur3 128-bit accumulator and returns the hash
   * as text.
   */
  private def key(option: TestOption): String = {
    val hasher = HashAccumulatorFactory.newAccumulator(Hashing.murmur3_128().newHasher)
    Hashable.hash(option, hasher)
    hasher.hash().toString
  }

  /**
   * "-n","Slow" and "-nS","low" join to the same characters, so equal keys would mean the split
   * between arguments is lost.
   */
  @Test def testArgumentsSplitElsewhereGiveAnotherKey(): Unit =
    assertNotEquals(key(Tests.Argument(TestFrameworks.ScalaTest, "-n", "Slow")),
      key(Tests.Argument(TestFrameworks.ScalaTest, "-nS", "low")))
}
