/*
 * Tests the local build cache and its file-mode helpers: that cleanup removes an entry older than
 * the retention while a cache without cleanup keeps it, and that setting and reading Unix modes
 * uses only the nine permission bits.
 */
package com.torronix.develocity.agent.sbt.internal.cache

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.time.Duration

import com.torronix.develocity.agent.sbt.internal.buildcache.cache2.{LocalBuildCacheCleanupConfiguration, LocalBuildCacheConfiguration}
import com.torronix.develocity.agent.sbt.internal.buildcache.status.Available
import com.torronix.develocity.agent.sbt.internal.cache.PlatformFilePermissionAccess.OctalInterpolator
import org.gradle.internal.operations.{CurrentBuildOperationRef, DefaultBuildOperationIdFactory, DefaultBuildOperationRunner}
import org.gradle.internal.time.Time
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import sbt.io.IO

class LocalBuildCacheTest {

  @Test def cleanupRemovesEntriesNotUsedWithinTheRetention(): Unit = IO.withTemporaryDirectory { dir =>
    // A build operation runner with a no-op listener, passed to the cache factory.
    val runner = new DefaultBuildOperationRunner(CurrentBuildOperationRef.instance(), Time.clock(), new DefaultBuildOperationIdFactory,
      () => DefaultBuildOperationRunner.BuildOperationExecutionListener.NO_OP)
    // Writes a file named like a cache key and backdates its modification time by ageDays.
    def entry(name: String, ageDays: Int): File = {
      val file = new File(dir, name)
      IO.write(file, name)
      file.setLastModified(System.currentTimeMillis - Duration.ofDays(ageDays).toMillis)
      file
    }
    val (old, recent) = (entry("0a1b", 10), entry("2c3d", 1))
    // Seven days' retention: the 10-day entry is past it and the 1-day entry within it.
    def cache(cleanup: Boolean) = LocalBuildCacheClientFactory.create(LocalBuildCacheConfiguration(Available, storeEnabled = true, dir,
      LocalBuildCacheCleanupConfiguration(cleanup, Duration.ZERO, Duration.ofDays(7))), runner).get
    // With cleanup off, opening and closing the cache leaves both entries.
    cache(cleanup = false).close()
    assertEquals((true, true), (old.exists, recent.exists))
    cache(cleanup = true).close()
    assertEquals((false, true), (old.exists, recent.exists))
  }

  @Test def packedFileModesKeepTheNinePermissionBits(): Unit = IO.withTemporaryDirectory { dir =>
    val script = new File(dir, "run.sh")
    IO.write(script, "")
    // bits above the nine permission bits (here the regular file type) are ignored
    PlatformFilePermissionAccess.chmod(script, oct"100754")
    assertEquals("rwxr-xr--", PosixFilePermissions.toString(Files.getPosixFilePermissions(script.toPath)))
    // getUnixMode reads back 754, without the file type bits given to chmod.
    assertEquals(oct"754", PlatformFilePermissionAccess.getUnixMode(script))
  }
}
