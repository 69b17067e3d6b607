package com.torronix.develocity.sbthost

import java.io.File
import java.nio.file.Files

import com.torronix.develocity.stubs.server.StandInServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/** The interactive sbt shell, fed commands on its standard input, against the stand-in server. */
class InteractiveShellIT {

  @Test def eachCommandOfTheShellPublishesItsScan(): Unit = {
    assumeTrue(new File("target/classes/com/torronix/develocity/agent/sbt/DevelocityPlugin.class").isFile, "the plugin is not compiled yet")
    val storage = Files.createTempDirectory(new File("target").toPath, "stand-in")
    val server = StandInServer.start(new StandInServer.Settings(0, null, false, null, 0L, 0, storage))
    try {
      val address = s"http://127.0.0.1:${server.activeLocalPort}"
      val build = ServerJobsIT.checkout("interactive", s"""develocityConfiguration ~= (c => c.withServer(c.server.withUrl(url("$address"))))""")
      val input = new File("target/interactive-input.txt")
      // The final exit ends the shell. Without it the process would wait until the 20-minute limit
      // in sbtFed and return -1.
      sbt.io.IO.write(input, "compile\ntest\nexit\n")
      val (exit, out) = SbtHostIT.sbtFed(input, build :+ "shell": _*)
      assertEquals(0, exit, out)
      // compile and test give two scan links in the output and two stored scans.
      assertEquals(2, s"$address/s/\\w+".r.findAllIn(out).size, out)
      assertEquals(2, storage.resolve("scans").toFile.list.length, out)
    } finally {
      // The server is stopped and joined before its storage is deleted.
      server.stop().join()
      sbt.io.IO.delete(storage.toFile)
    }
  }
}
