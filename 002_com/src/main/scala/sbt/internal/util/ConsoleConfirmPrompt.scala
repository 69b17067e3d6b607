/*
 * Asks a yes or no question on the terminal, and only an exact "yes" reply returns true.
 */
package sbt.internal.util

import com.torronix.scan.plugin.internal.publishing.termsofuse.YesNoPrompter

object ConsoleConfirmPrompt extends YesNoPrompter {
  override def ask(question: String): Boolean = SimpleReader(Terminal.get).readLine(question).contains("yes")
}
