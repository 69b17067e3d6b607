package sbt.internal.util

import com.torronix.scan.plugin.internal.console.prompt.ConfirmationPrompt

object ConsoleConfirmPrompt extends ConfirmationPrompt {
  /**
   * Only an exact "yes" confirms; no input or any other answer declines.
   */
  override def confirm(question: String): Boolean = SimpleReader(Terminal.get).readLine(question).contains("yes")
}
