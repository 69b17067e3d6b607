package com.torronix.develocity.sbthost

import java.io.File

import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse}
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/** A task of the build's own, written in a .sbt file with BuildCache2.cached, in the local build cache. */
class CachedTaskIT {

  @Test def aCachedTaskStoresThenLoadsItsResultAndFile(): Unit = {
    assumeTrue(new File("target/classes/com/torronix/develocity/agent/sbt/DevelocityPlugin.class").isFile, "the plugin is not compiled yet")
    val build = ServerJobsIT.checkout("cached-task", CachedTaskIT.greeting)
    sbt.io.IO.delete(new File("target/sbt-work/cached-task"))
    // stored after the first clean (develocityCacheRequireClean is on by default), loaded after the second
    val (exit, out) = SbtHostIT.sbt(build ++ Seq("clean", "show Compile/greeting", "clean", "show Compile/greeting"): _*)
    assertEquals(0, exit, out)
    assertEquals(1, "computing the greeting".r.findAllIn(out).size, out)
    assertEquals(2, "hello result".r.findAllIn(out).size, out)
    assertEquals("hello file", sbt.io.IO.read(new File("target/sbt-work/cached-task/target/greeting.txt")), out)
    // the directory the entry was loaded into is removed once the task has run
    assertFalse(new File(sbt.io.IO.read(new File("target/sbt-work/cached-task/target/loaded-into.txt"))).exists, out)
  }
}

object CachedTaskIT {

  /** The task, as a user writes it: its develocityTaskCacheKey comes from the components it appends to. */
  private val greeting =
    """import com.torronix.develocity.agent.sbt.api.experimental.buildcache._
      |import com.torronix.develocity.agent.sbt.api.experimental.hash.{Hashable, HashableTask}
      |import com.torronix.develocity.agent.sbt.internal.cache.{BuildCache2, CacheKeyInputs, OutputFile}
      |import sjsonnew.BasicJsonProtocol._
      |
      |val greeting = taskKey[String]("A greeting that writes a file")
      |val greetingFile = file("target/greeting.txt").getAbsoluteFile
      |
      |inConfig(Compile)(Seq(
      |  greeting / develocityTaskCacheKeyComponents += HashableTask(Def.task("v1").taskValue)(Hashable.stringHashable),
      |  greeting := BuildCache2.cached(greeting / develocityTaskCacheKey,
      |    Def.task { streams.value.log.info("computing the greeting"); IO.write(greetingFile, "hello file"); "hello result" },
      |    additionalOutputFiles = new CacheKeyInputs {
      |      def getComponents = Seq("greeting.txt")
      |      def getKeyTask = Def.task(Seq(OutputFile("greeting.txt", greetingFile)))
      |    },
      |    onCacheLoad = loaded => {
      |      IO.copyFile(loaded.outputs("greeting.txt"), greetingFile)
      |      IO.write(file("target/loaded-into.txt"), loaded.resultFile.getParent)
      |    }).value
      |))
      |""".stripMargin
}
