/*
 * Runs sbt twice on the sample build. The first run must create the storage directory that
 * build.sbt configures. The second run gets -Ddevelocity.storage.directory and must create that
 * directory instead.
 */
package com.torronix.develocity.sbthost

import java.io.File

import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/** The develocityConfiguration of build.sbt is applied at load, and a system property overrides it. */
class ConfigurationIT {

  @Test def buildConfigurationThenSystemPropertyOverride(): Unit = {
    assumeTrue(new File("target/classes/com/torronix/develocity/agent/sbt/DevelocityPlugin.class").isFile, "the plugin is not compiled yet")
    val work = new File("target/sbt-work/sbt-sample").getAbsoluteFile
    val configured = new File(work, "develocity-storage")
    val overridden = new File("target/sbt-work/storage-override").getAbsoluteFile
    // Both directories are deleted first, so their existence afterwards proves these runs created
    // them.
    sbt.io.IO.delete(Seq(configured, overridden))

    val (exit, output) = SbtHostIT.sbt("about")
    assertEquals(0, exit, output)
    assertTrue(configured.isDirectory, output)

    sbt.io.IO.delete(configured)
    val (exit2, output2) = SbtHostIT.sbt(s"-Ddevelocity.storage.directory=$overridden", "about")
    assertEquals(0, exit2, output2)
    assertTrue(overridden.isDirectory, output2)
    assertFalse(configured.exists, output2)
  }
}
