/*
 * Holds scalac and javac options, each option a token sequence.
 */
package com.torronix.develocity.agent.sbt.internal.cache.compilation

import OptionCodec._

case class DevelocityCompilerOptions(scalacOptions: Seq[Seq[Token]],
                                     javacOptions: Seq[Seq[Token]])
