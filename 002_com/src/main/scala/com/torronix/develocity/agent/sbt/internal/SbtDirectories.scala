/*
 * Groups the sbt-related directories and scan data, including the storage directory
 * PluginInitializer requires.
 */
package com.torronix.develocity.agent.sbt.internal

import com.torronix.develocity.agent.sbt.internal.buildscan.data.ScanData

import java.nio.file.Path

case class SbtDirectories(baseDir: Path, sbtHome: Path, ivyHome: Option[Path], data: ScanData, storageDir: Path) extends DirectorySource
