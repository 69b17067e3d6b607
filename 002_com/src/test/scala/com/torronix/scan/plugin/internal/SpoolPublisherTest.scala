/*
 * Runs SpoolPublisher over a spool holding one sbt user-tag event, with the server set to a local
 * port where nothing listens, so neither call connects. All logger, console and result output goes
 * into one buffer that the test searches. The first call, in unspecified mode, only keeps the scan
 * at a given file and writes a terms marker beside it. The second, for the public server with
 * acceptance set to NO under ALWAYS, must report the decline and remove that marker.
 */
package com.torronix.scan.plugin.internal

import java.io.File
import java.net.URI
import java.nio.file.Files
import java.time.Duration
import java.util.{Collections, List => JList}

import com.torronix.enterprise.agent.info.BuildAgentInfo
import com.torronix.enterprise.version.buildagent.{BuildAgent, BuildAgentVersion}
import com.torronix.scan.agent.common.http.HttpHeaders
import com.torronix.scan.agent.common.server.ServerAddress
import com.torronix.scan.agent.serialization.scan.lookup.EventSerializers
import com.torronix.scan.eventmodel.sbt.SbtUserTag_1_0
import com.torronix.scan.plugin.internal.events.spool.{EventSpooler, SpoolPublisher}
import com.torronix.scan.plugin.internal.events.time.{Clock, EventTimestamp}
import com.torronix.scan.plugin.internal.http.HttpClientFactory
import com.torronix.scan.plugin.internal.logging.{InternalLogger, UserConsole}
import com.torronix.scan.plugin.internal.network.connection.ConnectionSettings
import com.torronix.scan.plugin.internal.publish.state._
import com.torronix.scan.plugin.internal.publishing.termsofuse.{AbstractTermsOfUseChecker, TouSettings, TouSettingsController}
import com.torronix.scan.plugin.internal.runtime.environment.AgentEnvironment
import com.torronix.scan.plugin.internal.upload.{ScanUploader, UploadEnvironment}
import org.junit.jupiter.api.Assertions.{assertFalse, assertTrue}
import org.junit.jupiter.api.Test

import scala.collection.mutable

class SpoolPublisherTest {

  /**
   * Collects every info, warn and error message and every result report in arrival order, so an
   * assertion finds text wherever it was sent.
   */
  private val messages = mutable.Buffer.empty[String]

  // nothing listens there: neither case connects
  private val address = "http://127.0.0.1:1/"

  /**
   * One object serves as both logger and user console; only debug output is dropped.
   */
  private object quiet extends InternalLogger with UserConsole {
    def debug(m: String): Unit = ()
    def info(m: String): Unit = messages += m
    def warn(m: String): Unit = messages += m
    def error(m: String): Unit = messages += m
    def error(m: String, t: Throwable): Unit = messages += m
  }

  /**
   * Records a publish, a not-published reason or a failure in the same buffer as the log lines.
   */
  private object reporter extends ResultReporter {
    def published(a: URI): Unit = messages += s"published $a"
    def notPublished(reason: String): Unit = messages += reason
    def failed(m: String, cause: Throwable): Unit = messages += m
  }

  /** Terms accepted in the configuration; no prompt. */
  private def accepted = {
    val settings = new TouSettingsController(new TouSettings)
    // The URL is set to the checker's own terms address and agree to "true", which together count
    // as terms accepted in the configuration.
    settings.setUrl(AbstractTermsOfUseChecker.TermsUrl)
    settings.setAgree("true")
    new AbstractTermsOfUseChecker(settings) {
    def urlSetting(): String = "url"
    def agreeSetting(): String = "agree"
    def agentDisplayName(): String = "sbt"
    def agentShortName(): String = "sbt"
    def acceptanceInstructions(): String = "Accept the terms in build.sbt."
    // Prompting does nothing, so no call can wait for input.
    def prompt(): Unit = ()
    def agreeErrors(): JList[String] = errors("agree must be true")
    def urlErrors(): JList[String] = errors("url must be the terms' address")
    }
  }

  /**
   * The same sbt 1.0 environment is given to the spooler and to the publisher.
   */
  private val agent = AgentEnvironment(BuildAgent.SBT, BuildAgentVersion.parse("1.0"))

  private def publish(state: PublishingState, mode: PublishPolicy.Mode, scanLocation: File): Unit = {
    // Each call gets a fresh spool directory, so the two publishes share no spooled events.
    val spooler = EventSpooler.create(agent, Files.createTempDirectory("spool").toFile, quiet)
    // Adds one serialized user tag "ci" at timestamp (5, 0), so the spool is not empty.
    spooler.append(EventTimestamp(5, 0), EventSerializers.forEvent(classOf[SbtUserTag_1_0]).serialize(new SbtUserTag_1_0("ci")))
    val settings = ConnectionSettings.create(HttpHeaders.empty())
    settings.serverAddress(ServerAddress.fromString(address))
    val options = new PublishOptions()
    options.setMode(mode)
    // The spooler is closed here, after the append, and its closed spool is published with a
    // 10-second duration, the given state and mode, and the file where the scan is kept.
    SpoolPublisher.publish(Duration.ofSeconds(10), quiet, Clock.system(), spooler.close(), None, reporter, HttpClientFactory.INSTANCE,
      UploadEnvironment.INSTANCE, new ScanUploader(quiet), scanLocation, state, quiet, agent,
      PublishConfig(ServerAddress.fromString(address), settings, BuildAgentInfo.INSTANCE), options, PublishHooks.none(), Nil, Collections.emptyList())
  }

  @Test def aDeclinedAcceptanceIsNotPublishedAndOnlyAcceptedTermsAreMarkedBesideTheKeptScan(): Unit = {
    // The file is only named here and not created; the first publish must create it.
    val previous = new File(Files.createTempDirectory("storage").toFile, "previous.jsonl")
    // not asked to publish: the scan is only kept, and the terms accepted in the configuration are marked beside it
    publish(new PublishingState(accepted), PublishPolicy.Mode.UNSPECIFIED, previous)
    // Both the kept scan and the marker that termsMarker derives from it must be files.
    assertTrue(previous.isFile && SpoolPublisher.termsMarker(previous).isFile)
    // for the public server, declined although configured as accepted: not sent, and the marker goes
    System.setProperty("develocity.scan.publicServer", address)
    try {
      val declined = new PublishingState(accepted)
      // Acceptance NO overrides the terms accepted in the configuration.
      declined.setAcceptance(PublishingState.Acceptance.NO)
      publish(declined, PublishPolicy.Mode.ALWAYS, previous)
    } finally System.clearProperty("develocity.scan.publicServer")
    // The buffer is joined into the failure message so a miss shows everything that was recorded.
    assertTrue(messages.exists(_.contains("The terms of use were declined.")), messages.mkString("\n"))
    assertFalse(SpoolPublisher.termsMarker(previous).exists())
  }
}
