package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
import com.torronix.enterprise.version.buildagent.{BuildAgentToolVersion, BuildAgentVersion}
import com.torronix.scan.plugin.internal.logging.FailureCollector
import com.torronix.scan.plugin.internal.publishing.termsofuse.NonInteractiveYesNoPrompter
import com.torronix.scan.plugin.internal.publishing.termsofuse.TouSettings
import com.torronix.scan.plugin.internal.publishing.termsofuse.TouSettingsController
import com.torronix.scan.plugin.internal.publishing.termsofuse.YesNoPrompter
import sbt.internal.util.ConsoleConfirmPrompt

/**
 * Consults the appropriate ToU system for the circumstance.
 */
object TermsOfUseCheckerFactory {

  /**
   * The system property that, set to true, keeps the terms of use prompt from being shown.
   */
  val skipTermsOfUsePrompt = "develocity.scan.skipTermsOfUsePrompt"

  /**
   * The first sbt version with a terminal that can be asked (sbt.internal.util.Terminal).
   */
  val TerminalPromptVersion: BuildAgentVersion = BuildAgentVersion.parse("1.4.0")

  def create(config: DevelocityConfiguration,
             logger: FailureCollector,
             interactive: Boolean,
             agentToolVersion: BuildAgentToolVersion): TermsOfUseChecker = {

    val prompter: YesNoPrompter =
      // A tool version at or above TerminalPromptVersion, or an interactive session, gets the
      // terminal prompt. Anything else gets the non-interactive prompter.
      if (agentToolVersion.toolVersion.isAtLeast(TerminalPromptVersion) || interactive) {
        ConsoleConfirmPrompt
      } else {
        new NonInteractiveYesNoPrompter()
      }

    create(config, logger, prompter)
  }

  def create(config: DevelocityConfiguration, logger: FailureCollector, prompter: YesNoPrompter): TermsOfUseChecker = {
    val tou = new TouSettings()
    val touSettings = new TouSettingsController(tou)
    // When termsOfUse is unset, URL and agree stay unset in the settings.
    config.buildScan.termsOfUse.foreach { case (url, accepted) =>
      touSettings.setUrl(url.toString)
      touSettings.setAgree(accepted.toString)
    }
    new TermsOfUseChecker(touSettings, logger, prompter)
  }

  /**
   * The generic return type lets this stand in for any overridden method's result. It always
   * throws.
   */
  def unsupported[T]: T = throw new UnsupportedOperationException("Unsupported by sbt")

}
