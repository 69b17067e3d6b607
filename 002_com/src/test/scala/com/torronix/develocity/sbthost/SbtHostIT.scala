package com.torronix.develocity.sbthost

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.concurrent.TimeUnit

import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/** Runs sbt through sbt-host.sh, as the README does, with the plugin on the sample build src/test/sbt-sample. */
class SbtHostIT {

  @Test def pluginLoadsAndReloadsAndTheSampleBuildCompilesAndTests(): Unit = {
    assumeTrue(new File("target/classes/com/torronix/develocity/agent/sbt/DevelocityPlugin.class").isFile, "the plugin is not compiled yet")
    val (exit, output) = SbtHostIT.sbt("show develocityBuildInvocationId", "reload", "test")
    assertEquals(0, exit, output)
    assertTrue("""(?m)^\[info\] [a-z2-7]{26}$""".r.findFirstIn(output).isDefined, output)
    assertTrue(output.contains("Passed: Total 2, Failed 0"), output)
  }
}

object SbtHostIT {

  /** The exit code (-1 after the time limit) and the output of one sbt run in batch mode. */
  def sbt(commands: String*): (Int, String) = sbtFed(null, commands: _*)

  /** The same, with sbt's standard input read from the file input (when not null) instead of /dev/null. */
  def sbtFed(input: File, commands: String*): (Int, String) = {
    val log = File.createTempFile("sbt-host", ".log", new File("target"))
    val builder = new ProcessBuilder(("bash" +: "sbt-host.sh" +: commands): _*)
    if (input != null) builder.environment.put("SBT_HOST_STDIN", input.getAbsolutePath)
    val process = builder
      .redirectErrorStream(true)
      .redirectOutput(log)
      .start()
    val finished = process.waitFor(20, TimeUnit.MINUTES)
    if (!finished) process.destroyForcibly()
    (if (finished) process.exitValue else -1, new String(Files.readAllBytes(log.toPath), UTF_8))
  }
}
