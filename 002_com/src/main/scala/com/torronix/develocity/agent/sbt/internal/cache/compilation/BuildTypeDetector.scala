/*
 * Classifies a compilation's target platform from the compiler version in the sbt MiniSetup and
 * the set of enabled plugin class names.
 */
package com.torronix.develocity.agent.sbt.internal.cache.compilation

import xsbti.compile.MiniSetup

object BuildTypeDetector {

  def detect(miniSetup: MiniSetup, plugins: Set[String]): TargetPlatform = {
    // A version such as "3.3.1" counts as Scala 3, while "2.13.12" does not.
    val isScala3 = miniSetup.compilerVersion().startsWith("3.")
    val isJS = plugins.contains("org.scalajs.sbtplugin.ScalaJSPlugin")
    val isNative = plugins.contains("scala.scalanative.sbtplugin.ScalaNativePlugin")

    new TargetPlatform(isScala3 = isScala3, isJS = isJS, isNative = isNative)
  }

}
