package sample

import java.io.File

import org.junit.Assert.{assertFalse, fail}
import org.junit.Test

class FlakyTest {
  // fails on its first run, passes once the marker of that run exists
  @Test def passesOnRetry(): Unit = assertFalse("first run", new File("target/flaky-marker").createNewFile())

  @Test def passes(): Unit = ()
}

class BrokenTest {
  @Test def alwaysFails(): Unit = fail("always fails")
}
