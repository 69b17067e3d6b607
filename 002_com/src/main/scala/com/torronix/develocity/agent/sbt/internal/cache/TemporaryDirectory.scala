package com.torronix.develocity.agent.sbt.internal.cache

import java.io.File

import org.gradle.internal.file.TemporaryFileFactory

/**
 * Where the build cache packs and downloads its entries; the directory is made on first use.
 */
class TemporaryDirectory(directory: File) extends TemporaryFileFactory {
  override def createTemporaryFile(prefix: String, suffix: String): File = {
    directory.mkdirs()
    File.createTempFile(prefix, suffix, directory)
  }
}
