package com.torronix.develocity.agent.sbt.internal.cache

import java.io.File

/**
 * An output file together with its name.
 */
case class OutputFile(name: String, file: File)
