/*
 * Offers three coloring functions. Each one puts an escape code before a message and the reset
 * code after it.
 */
package com.torronix.develocity.agent.sbt.internal.logging

// Wraps messages in ANSI color escape sequences
private[sbt] object MessageColors {
  /**
   * Partially applying colorize fixes the color prefix and gives a String => String. Reset is read
   * only when that function runs, so declaring these before Reset is harmless.
   */
  private val red = colorize("\u001b[31m") _
  private val yellow = colorize("\u001b[33m") _
  private val green = colorize("\u001b[32m") _
  private val Reset = "\u001b[0m"

  private def colorize(col: String)(msg: String): String = col + msg + Reset

  def getRed: String => String = red
  def getYellow: String => String = yellow
  def getGreen: String => String = green
}
