package com.torronix.develocity.agent.sbt.internal.buildscan

import com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
import com.torronix.develocity.common.version.AgentVersions
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion
import com.torronix.scan.plugin.internal.logging.FailureCollector
import com.torronix.scan.plugin.internal.publishing.termsofuse.NonInteractiveYesNoPrompter
import com.torronix.scan.plugin.internal.publishing.termsofuse.TouSettings
import com.torronix.scan.plugin.internal.publishing.termsofuse.TouSettingsController
import com.torronix.scan.plugin.internal.publishing.termsofuse.YesNoPrompter
import sbt.internal.util.i

/**
 * Consults the appropriate ToU system for the circumstance.
 */
object TermsOfUseCheckerFactory {

  def create(config: DevelocityConfiguration,
             logger: FailureCollector,
             interactive: Boolean,
             agentToolVersion: BuildAgentToolVersion): TermsOfUseChecker = {

    val prompter: YesNoPrompter =
      // A tool version at or above TERMINAL_PROMPT_VERSION, or an interactive session, gets i.
      // Anything else gets the non-interactive prompter.
      if (agentToolVersion.toolVersion.isAtLeast(AgentVersions.TERMINAL_PROMPT_VERSION) || interactive) {
        i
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
