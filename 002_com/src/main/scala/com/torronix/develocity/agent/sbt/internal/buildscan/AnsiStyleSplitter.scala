package com.torronix.develocity.agent.sbt.internal.console

import com.torronix.develocity.agent.sbt.internal.dep.net.rubygrapefruit.ansi.TextColor

object TextStyle {

  private val baseStyle: String = "bold"

  def getBaseStyle: String = baseStyle

  /**
   * A bright color named red maps to "bright-red"; other colors keep their plain name.
   */
  def toColorName(color: TextColor): String =
    if (color.isBright) "bright-" + color.getName
    else color.getName

}
