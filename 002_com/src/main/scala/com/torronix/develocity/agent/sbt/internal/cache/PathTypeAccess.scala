package com.torronix.develocity.agent.sbt.internal.cache

import java.io.File

import org.gradle.internal.file.Deleter
import sbt.io.IO

/**
 * Clears the place of an output (a file or a directory with all it holds) before a cache entry is
 * unpacked into it.
 */
object PathTypeAccess extends Deleter {
  override def deleteRecursively(target: File): Boolean = {
    val existed = target.exists()
    IO.delete(target)
    existed
  }
}
