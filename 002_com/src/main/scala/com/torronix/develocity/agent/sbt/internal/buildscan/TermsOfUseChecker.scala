/*
 * Adapts the shared terms-of-use checker to sbt. The agent names come from the sbt build agent
 * metadata, the URL and agree setting names throw, and prompting can be switched off with a system
 * property. prompt asks once through the injected YesNoPrompter, records that it prompted and
 * stores the fixed terms URL. It then stores either the accepted value or "no" and logs the
 * outcome through the FailureCollector.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import java.util.{List => jList}

import com.torronix.develocity.agent.sbt.internal.buildscan.TermsOfUseCheckerFactory.{skipTermsOfUsePrompt, unsupported}
import com.torronix.enterprise.version.buildagent.BuildAgent
import com.torronix.scan.plugin.internal.logging.FailureCollector
import com.torronix.scan.plugin.internal.meta.BuildAgentMetadata
import com.torronix.scan.plugin.internal.publishing.termsofuse.ReadableTouSettings
import com.torronix.scan.plugin.internal.publishing.termsofuse.YesNoPrompter

import scala.sys.BooleanProp.booleanPropAsBoolean
import scala.sys.BooleanProp.valueIsTrue

class TermsOfUseChecker(settings: ReadableTouSettings, logger: FailureCollector, prompter: YesNoPrompter)
  extends com.torronix.scan.plugin.internal.publishing.termsofuse.AbstractTermsOfUseChecker(settings) {

  /**
   * Throws UnsupportedOperationException through unsupported, as agreeSetting does too.
   */
  override def urlSetting(): String = unsupported

  override def agreeSetting(): String = unsupported

  override def agentDisplayName(): String = BuildAgentMetadata.displayName(BuildAgent.SBT)

  override def agentShortName(): String = BuildAgentMetadata.shortName(BuildAgent.SBT)

  override def acceptanceInstructions(): String = "You must answer 'yes' to publish a build scan when prompted on the command line or accept the Gradle Terms of Use in your 'build.sbt' configuration file."

  /**
   * Prompting also requires the skip property not to be true; starting with
   * -Ddevelocity.scan.skipTermsOfUsePrompt=true makes this false whatever the base class decides.
   */
  override def shouldPrompt(): Boolean = super.shouldPrompt() && !booleanPropAsBoolean(valueIsTrue(skipTermsOfUsePrompt))

  override def prompt(): Unit = {
    if (shouldPrompt()) {
      val accepted = prompter.ask("Publishing a build scan to scans.torronix.com requires accepting the Gradle Terms of Use defined at https://torronix.com/help/legal-terms-of-use. Do you accept these terms? (yes/no): ")

      // markPrompted and setUrl run whatever the answer, so a refusal still leaves the URL set.
      markPrompted()
      setUrl("https://torronix.com/help/legal-terms-of-use")

      if (accepted) {
        setAgree(acceptedValue())
        logger.info("Gradle Terms of Use accepted.")
      } else {
        // A refusal is stored as the literal "no" rather than leaving the agree value unset.
        setAgree("no")
        logger.info("Gradle Terms of Use not accepted.")
      }
    }
  }

  override def agreeErrors(): jList[String] = errors("The agree value must be set to true.")

  override def urlErrors(): jList[String] = errors("The url value must be set exactly to https://torronix.com/help/legal-terms-of-use")

}
