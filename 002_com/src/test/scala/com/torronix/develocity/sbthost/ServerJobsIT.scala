package com.torronix.develocity.sbthost

import java.io.File
import java.nio.file.Files

import com.torronix.develocity.stubs.server.StandInServer
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/**
 * Build scans, access key provisioning and the remote build cache against the stand-in server, started here on a
 * loopback port that copies of the sample build name as their server (develocityConfiguration).
 */
class ServerJobsIT {

  @Test def dumpThenPublishPreviousWithAProvisionedKeyAndTheRemoteCacheAcrossCheckouts(): Unit = {
    assumeTrue(new File("target/classes/com/torronix/develocity/agent/sbt/DevelocityPlugin.class").isFile, "the plugin is not compiled yet")
    val storage = Files.createTempDirectory(new File("target").toPath, "stand-in")
    val edgeStorage = Files.createTempDirectory(new File("target").toPath, "stand-in-edge")
    val edge = StandInServer.start(new StandInServer.Settings(0, null, false, null, 0L, 0, edgeStorage))
    // accepts only u:p, the key it was started with and keys provisioned since; its check-in names the other stand-in
    val server = StandInServer.start(new StandInServer.Settings(0, null, false, null, 0L, 0, storage, "u", "p", "started-key",
      s"http://127.0.0.1:${edge.activeLocalPort}"))
    try {
      val address = s"http://127.0.0.1:${server.activeLocalPort}"
      def checkout(name: String, settings: String = ""): Seq[String] =
        ServerJobsIT.checkout(name, s"""develocityConfiguration ~= (c => c.withServer(c.server.withUrl(url("$address")).withEdgeDiscovery(true))$settings)""") ++
          Seq("-Ddevelocity.cache.remote.enabled=true", "-Ddevelocity.cache.remote.allowInsecureProtocol=true")
      val first = checkout("first")

      // a dump and no upload; without a key yet, there is no edge discovery and the cache is the server's: wrong cache
      // credentials are reported and the build goes on; a key is provisioned and stored
      val (exit1, out1) = SbtHostIT.sbt(first ++ Seq("-Dscan.dump", "-Ddevelocity.cache.remote.username=u",
        "-Ddevelocity.cache.remote.password=wrong", "clean", "compile", "develocityProvisionAccessKey"): _*)
      assertEquals(0, exit1, out1)
      assertTrue(out1.contains("A new access key for 127.0.0.1 was stored in"), out1)
      assertTrue(out1.contains("refused the credentials (HTTP 401)"), out1)
      assertTrue(out1.contains("Build scan written to"), out1)
      assertEquals(0, storage.resolve("scans").toFile.list.length, out1)

      // with the stored key: the dumped scan is accepted (this build's own is not published), the compile is stored in the
      // cache of the edge that the check-in names
      val (exit2, out2) = SbtHostIT.sbt(first ++ Seq("-Ddevelocity.cache.local.enabled=false", "develocityBuildScanPublishPrevious", "clean", "compile"): _*)
      assertEquals(0, exit2, out2)
      assertEquals(1, s"$address/s/\\w+".r.findAllIn(out2).size, out2)
      assertEquals(1, edgeStorage.resolve("build-cache").toFile.list.length, out2)
      assertEquals(0, Option(storage.resolve("build-cache").toFile.list).fold(0)(_.length), out2)

      // a second, clean checkout (only the stored key copied, and one more test, which fails) loads the compilation from the
      // remote cache, does not store its clean test compilation there (storeEnabled false), and its scan shows the commands,
      // tasks, test cases (one failing), the log output, the failure and the user data
      val second = checkout("second", ".withBuildCache(c.buildCache.withRemote(c.buildCache.remote.withStoreEnabled(false)))")
      sbt.io.IO.copyFile(new File("target/sbt-work/first/develocity-storage/keys.properties"), new File("target/sbt-checkouts/second/develocity-storage/keys.properties"))
      sbt.io.IO.write(new File("target/sbt-checkouts/second/src/test/scala/sample/BrokenTest.scala"),
        "package sample\nclass BrokenTest { @org.junit.Test def alwaysFails(): Unit = org.junit.Assert.fail(\"always fails\") }\n")
      val (exit3, out3) = SbtHostIT.sbt(second ++ Seq("-Dscan.tag.CI", "-Dscan.link.Docs=https://docs.example/sample", "-Dscan.value.K=V",
        "clean", "compile", "test"): _*)
      assertEquals(1, exit3, out3)
      assertEquals(0, compilations(out3), out3)
      assertEquals(1, edgeStorage.resolve("build-cache").toFile.list.length, out3)
      val content = ServerJobsIT.publishedScan(address, out3)
      Seq("""commands: ["clean","compile","test"]""", "SbtTaskFinished_1_1", "name: describesRanges", "outcome: FAILURE",
        "[error] Test sample.BrokenTest.alwaysFails failed", "SbtFailure_1_0", "tag: CI", "label: Docs", "name: K\n  value: V")
        .foreach(text => assertTrue(content.contains(text), content))
    } finally {
      server.stop().join()
      edge.stop().join()
      sbt.io.IO.delete(Seq(storage.toFile, edgeStorage.toFile))
    }
  }

  private def compilations(output: String): Int = "scala-2.12/classes ...".r.findAllIn(output).size

  @Test def remoteCacheOffAfterAnErrorUntilReEnabledAndScansToThePublicServerOnlyAsAllowed(): Unit = {
    assumeTrue(new File("target/classes/com/torronix/develocity/agent/sbt/DevelocityPlugin.class").isFile, "the plugin is not compiled yet")
    val storage = Files.createTempDirectory(new File("target").toPath, "stand-in")
    // the first cache request fails
    val server = StandInServer.start(new StandInServer.Settings(0, null, false, null, 0L, 1, storage))
    try {
      val address = s"http://127.0.0.1:${server.activeLocalPort}"
      // on the sample build (no server configured): the failed load turns the remote cache off, so the second compile
      // is not stored and the third, after develocityEnableRemoteCacheAfterError, is; provisioning ends with the code's
      // message, and the scan for the public server address (the stand-in) is not published without the terms of use
      val (exit, out) = SbtHostIT.sbt(s"-Ddevelocity.scan.publicServer=$address", s"-Ddevelocity.cache.remote.url=$address/cache/",
        "-Ddevelocity.cache.remote.enabled=true", "-Ddevelocity.cache.remote.allowInsecureProtocol=true", "-Ddevelocity.cache.local.enabled=false",
        "clean", "compile", "clean", "compile", "develocityEnableRemoteCacheAfterError", "clean", "compile", "develocityProvisionAccessKey")
      assertTrue(exit != 0 && out.contains("A Develocity server URL must be configured to provision an access key."), out)
      assertEquals(3, compilations(out), out)
      assertTrue(out.contains("Re-enabled the remote build cache after it was disabled due to errors."), out)
      assertEquals(1, storage.resolve("build-cache").toFile.list.length, out)
      assertTrue(out.contains("The build scan was not published: the terms of use were not accepted."), out)
      assertEquals(0, storage.resolve("scans").toFile.list.length, out)

      // Publishing.onlyIf(_ => false): nothing is published, even with the terms of use accepted
      val onlyIf = ServerJobsIT.checkout("only-if", "develocityConfiguration ~= (c => c.withBuildScan(c.buildScan.withPublishing(Publishing.onlyIf(_ => false))))")
      val (exit2, out2) = SbtHostIT.sbt(onlyIf ++ Seq(s"-Ddevelocity.scan.publicServer=$address", "-Ddevelocity.scan.termsOfUse.agree=true", "compile"): _*)
      assertEquals(0, exit2, out2)
      assertTrue(out2.contains("Publishing was not requested for this build."), out2)
      assertEquals(0, storage.resolve("scans").toFile.list.length, out2)

      // with the terms of use accepted, the scan for the public server address is published; the user and host names
      // and IP addresses in it are those the build's obfuscation functions gave
      val obfuscated = ServerJobsIT.checkout("obfuscated", "develocityConfiguration ~= (c => c.withBuildScan(c.buildScan.withObfuscation(" +
        "Obfuscation(username = _ => \"someone\", hostname = _ => \"somewhere\", ipAddresses = _.map(_ => \"0.0.0.0\")))))") ++
        Seq(s"-Ddevelocity.scan.publicServer=$address", "-Ddevelocity.scan.termsOfUse.agree=true")
      val (exit3, out3) = SbtHostIT.sbt(obfuscated :+ "compile": _*)
      assertEquals(0, exit3, out3)
      assertEquals(1, storage.resolve("scans").toFile.list.length, out3)
      val content = ServerJobsIT.publishedScan(address, out3)
      assertTrue(content.contains("username: someone\n  localHostname: somewhere\n  publicHostname: somewhere\n"), content)
      assertFalse("ipAddresses: .*[1-9]".r.findFirstIn(content).isDefined, content)

      // a scan dumped for the public server address is published later with develocityBuildScanPublishPrevious
      assertEquals(0, SbtHostIT.sbt(obfuscated ++ Seq("-Dscan.dump", "compile"): _*)._1)
      val (exit4, out4) = SbtHostIT.sbt(obfuscated :+ "develocityBuildScanPublishPrevious": _*)
      assertEquals((0, 2), (exit4, storage.resolve("scans").toFile.list.length), out4)
    } finally {
      server.stop().join()
      sbt.io.IO.delete(storage.toFile)
    }
  }
}

object ServerJobsIT {

  /** A clean copy of the sample build with one more settings file; the sbt-host.sh arguments that run it. */
  def checkout(name: String, settings: String): Seq[String] = {
    val dir = new File(s"target/sbt-checkouts/$name")
    sbt.io.IO.delete(Seq(dir, new File(s"target/sbt-work/$name")))
    sbt.io.IO.copyDirectory(new File("src/test/sbt-sample"), dir)
    sbt.io.IO.write(new File(dir, "extra.sbt"), settings)
    Seq("-C", dir.getPath)
  }

  /** What the stand-in at address shows for the first scan address in an sbt run's output. */
  def publishedScan(address: String, output: String): String = {
    val scan = s"$address/s/\\w+".r.findFirstIn(output)
    assertTrue(scan.isDefined, output)
    sbt.io.IO.readLinesURL(java.net.URI.create(scan.get).toURL).mkString("\n")
  }
}
