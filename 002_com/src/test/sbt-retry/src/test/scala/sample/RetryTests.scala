package sample

import java.io.File

import org.junit.Assert.{assertFalse, fail}
import org.junit.Test

class FlakyTest {
  // fails on its first run in an sbt process (tests run in sbt's JVM), passes once that run's marker exists
  @Test def passesOnRetry(): Unit =
    assertFalse("first run", new File(s"target/flaky-marker-${ProcessHandle.current.pid}").createNewFile())

  @Test def passes(): Unit = ()
}

class BrokenTest {
  @Test def alwaysFails(): Unit = fail("always fails")
}
