package com.torronix.develocity.sbthost

import java.io.File

import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertNotEquals, assertTrue}
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.{BeforeEach, Test}

/** Test retry (on src/test/sbt-retry) and the compilation cache (on the sample build), through sbt-host.sh. */
class PluginTasksIT {

  @BeforeEach def pluginCompiled(): Unit =
    assumeTrue(new File("target/classes/com/torronix/develocity/agent/sbt/DevelocityPlugin.class").isFile, "the plugin is not compiled yet")

  private def retry(args: String*): (Int, String) = SbtHostIT.sbt(Seq("-C", "src/test/sbt-retry") ++ args: _*)

  private def count(output: String, text: String): Int = output.sliding(text.length).count(_ == text)

  @Test def retriesOnlyFailingTestsUpToMaxRetries(): Unit = {
    val (exit, output) = retry("testOnly sample.FlakyTest", "testOnly sample.BrokenTest")
    assertNotEquals(0, exit, output)
    assertTrue(output.contains("All tests passed after retry, indicating that some tests are flaky."), output)
    // the test that passed in the first run and was left out of the retry counts as passed
    assertTrue(output.contains("Passed: Total 2, Failed 0, Errors 0, Passed 2\n"), output)
    assertEquals(1, count(output, "Test sample.FlakyTest.passes started"), output)
    assertEquals(3, count(output, "Test sample.BrokenTest.alwaysFails failed"), output)
  }

  @Test def flakyTestPolicyFailFailsTheBuild(): Unit = {
    val (exit, output) = retry("-Dretry.failOnFlaky=true", "testOnly sample.FlakyTest")
    assertNotEquals(0, exit, output)
    assertTrue(output.contains("This build is configured to reject flaky tests."), output)
  }

  @Test def classesFilterExcludesTestsFromRetry(): Unit = {
    val (exit, output) = retry("-Dretry.exclude=sample.FlakyTest", "testOnly sample.FlakyTest")
    assertNotEquals(0, exit, output)
    assertEquals(1, count(output, "Test sample.FlakyTest.passesOnRetry started"), output)
  }

  // a test run is loaded from the build cache in a new sbt process while its inputs stay the same (testOnly of another
  // class has another key); a changed test source misses, and a failing run is not stored
  @Test def testRunsComeFromTheCacheUntilTheirInputsChange(): Unit = {
    val build = ServerJobsIT.checkout("test-cache", "Test / testOptions += Tests.Argument(TestFrameworks.JUnit, \"-v\")")
    val other = new File(build(1), "src/test/scala/sample/OtherTest.scala")
    sbt.io.IO.write(other, "package sample\nclass OtherTest { @org.junit.Test def other(): Unit = () }\n")
    val (exit1, out1) = SbtHostIT.sbt(build ++ Seq("clean", "test", "testOnly sample.TemperatureTest"): _*)
    assertEquals(0, exit1, out1)
    assertEquals(2, count(out1, "Test sample.TemperatureTest.describesRanges started"), out1)
    val (exit2, out2) = SbtHostIT.sbt(build ++ Seq("clean", "test", "testOnly sample.TemperatureTest", "testOnly sample.OtherTest"): _*)
    assertEquals(0, exit2, out2)
    assertEquals(0, count(out2, "Test sample.TemperatureTest.describesRanges started"), out2)
    assertEquals(1, count(out2, "Test sample.OtherTest.other started"), out2)
    assertTrue(out2.contains("Passed: Total 3, Failed 0, Errors 0, Passed 3"), out2)
    sbt.io.IO.write(other, "package sample\nclass OtherTest { @org.junit.Test def other(): Unit = org.junit.Assert.fail() }\n")
    for (_ <- 1 to 2) {
      val (exit, out) = SbtHostIT.sbt(build ++ Seq("clean", "test"): _*)
      assertNotEquals(0, exit, out)
      assertEquals(1, count(out, "Test sample.OtherTest.other started"), out)
    }
  }

  @Test def compilationAfterCleanComesFromTheCache(): Unit = {
    // requireClean (the default): only a compile after clean stores its results
    val (exit, output) = SbtHostIT.sbt("clean", "compile", "clean", "compile", "test")
    assertEquals(0, exit, output)
    val afterClean = output.split("\\[success\\]").drop(3).head
    assertFalse(afterClean.toLowerCase.contains("compiling"), output)
    assertTrue(output.contains("Passed: Total 2, Failed 0"), output)
  }

  // a changed compiler option misses the cache; a compile without clean is not stored (requireClean), so after
  // clean the sources compile again
  @Test def changedOptionMissesAndDirtyCompileIsNotStored(): Unit = {
    val option = s"-Dcachetest=${System.nanoTime}"
    val (exit, output) = SbtHostIT.sbt(s"""set Compile / scalacOptions += "$option"""", "compile", "clean", "compile")
    assertEquals(0, exit, output)
    val Array(firstCompile, _, afterClean, _*) = output.split("\\[success\\]")
    assertTrue(firstCompile.contains("compiling"), output)
    assertTrue(afterClean.contains("compiling"), output)
  }
}
