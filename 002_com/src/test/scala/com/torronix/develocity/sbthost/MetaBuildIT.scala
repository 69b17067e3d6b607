/*
 * Runs reload plugins on the meta build twice. The storage directory must stay absent by default
 * and must appear only when -Ddevelocity.scan.metaBuild=true is given.
 */
package com.torronix.develocity.sbthost

import java.io.File

import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/** In a meta-build the plugin stays uninitialized unless -Ddevelocity.scan.metaBuild=true asks for it. */
class MetaBuildIT {

  @Test def metaBuildIsSkippedUnlessThePropertyAsks(): Unit = {
    assumeTrue(new File("target/classes/com/torronix/develocity/agent/sbt/DevelocityPlugin.class").isFile, "the plugin is not compiled yet")
    val storage = new File("target/sbt-work/sbt-meta/meta-storage").getAbsoluteFile
    // Deleted first, so its absence or presence reflects only these runs.
    sbt.io.IO.delete(storage)

    val (exit, output) = SbtHostIT.sbt("-C", "src/test/sbt-meta", "reload plugins", "about")
    assertEquals(0, exit, output)
    assertFalse(storage.exists, output)

    val (exit2, output2) = SbtHostIT.sbt("-C", "src/test/sbt-meta", "-Ddevelocity.scan.metaBuild=true", "reload plugins", "about")
    assertEquals(0, exit2, output2)
    assertTrue(storage.isDirectory, output2)
  }
}
