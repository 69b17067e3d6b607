/*
 * Answers yes/no prompts from a terminal line, where only the exact reply "yes" counts as true.
 */
package sbt.internal.util

import com.torronix.scan.plugin.internal.console.prompt.YesNoPrompter

object TerminalYesNoPrompter extends YesNoPrompter {

  override def askYesNo(question: String): Boolean = {
    SimpleReader(Terminal.get).readLine(question, None).contains("yes")
  }

}
