package com.torronix.scan.plugin.internal

import java.io.File
import java.net.{InetSocketAddress, URI}
import java.nio.file.Files
import java.time.Duration
import java.util.zip.GZIPInputStream
import java.util.{Collections, List => JList}

import com.sun.net.httpserver.HttpServer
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
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}
import org.junit.jupiter.api.Test

import scala.collection.mutable
import scala.io.Source

class SpoolPublisherTest {

  private val received = mutable.Buffer.empty[String]
  private val messages = mutable.Buffer.empty[String]

  private val server = {
    val s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    s.createContext("/scans/upload", exchange => {
      received += Source.fromInputStream(new GZIPInputStream(exchange.getRequestBody), "UTF-8").mkString
      val body = s"http://127.0.0.1/s/${received.size}".getBytes
      exchange.sendResponseHeaders(200, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    s.start()
    s
  }
  private val address = s"http://127.0.0.1:${server.getAddress.getPort}/"

  private object quiet extends InternalLogger with UserConsole {
    def debug(m: String): Unit = ()
    def info(m: String): Unit = messages += m
    def warn(m: String): Unit = messages += m
    def error(m: String): Unit = messages += m
    def error(m: String, t: Throwable): Unit = messages += m
  }

  private object reporter extends ResultReporter {
    def published(a: URI): Unit = messages += s"published $a"
    def notPublished(reason: String): Unit = messages += reason
    def failed(m: String, cause: Throwable): Unit = messages += m
  }

  /** Terms given in the configuration; no prompt. */
  private def checker(agree: Option[String]) = {
    val settings = new TouSettingsController(new TouSettings)
    agree.foreach { a => settings.setUrl(AbstractTermsOfUseChecker.TermsUrl); settings.setAgree(a) }
    new AbstractTermsOfUseChecker(settings) {
    def urlSetting(): String = "url"
    def agreeSetting(): String = "agree"
    def agentDisplayName(): String = "sbt"
    def agentShortName(): String = "sbt"
    def acceptanceInstructions(): String = "Accept the terms in build.sbt."
    def prompt(): Unit = ()
    def agreeErrors(): JList[String] = errors("agree must be true")
    def urlErrors(): JList[String] = errors("url must be the terms' address")
    }
  }

  private val agent = AgentEnvironment(BuildAgent.SBT, BuildAgentVersion.parse("1.0"))

  private def publish(state: PublishingState, mode: PublishPolicy.Mode, dump: Option[File] = None, scanLocation: File = File.createTempFile("previous", ".jsonl")): Unit = {
    val spooler = EventSpooler.create(agent, Files.createTempDirectory("spool").toFile, quiet)
    spooler.append(EventTimestamp(5, 0), EventSerializers.forEvent(classOf[SbtUserTag_1_0]).serialize(new SbtUserTag_1_0("ci")))
    val settings = ConnectionSettings.create(HttpHeaders.empty())
    settings.serverAddress(ServerAddress.fromString(address))
    val options = new PublishOptions()
    options.setMode(mode)
    SpoolPublisher.publish(Duration.ofSeconds(10), quiet, Clock.system(), spooler.close(), dump, reporter, HttpClientFactory.INSTANCE,
      UploadEnvironment.INSTANCE, new ScanUploader(quiet), scanLocation, state, quiet, agent,
      PublishConfig(ServerAddress.fromString(address), settings, BuildAgentInfo.INSTANCE), options, PublishHooks.none(), Nil, Collections.emptyList())
  }

  @Test def publishesOnlyWhenAskedAndTheTermsOfThePublicServerAreAccepted(): Unit = try {
    publish(new PublishingState(checker(None)), PublishPolicy.Mode.UNSPECIFIED)
    assertTrue(received.isEmpty)
    System.setProperty("develocity.scan.publicServer", address)
    publish(new PublishingState(checker(None)), PublishPolicy.Mode.ALWAYS)
    publish(new PublishingState(checker(Some("false"))), PublishPolicy.Mode.ALWAYS)
    assertTrue(received.isEmpty, received.mkString)
    assertTrue(messages.exists(_.contains("agree must be true")), messages.mkString("\n"))
    publish(new PublishingState(checker(Some("true"))), PublishPolicy.Mode.ALWAYS)
    val declined = new PublishingState(checker(Some("true")))
    declined.setAcceptance(PublishingState.Acceptance.NO)
    publish(declined, PublishPolicy.Mode.ALWAYS)
    assertEquals(1, received.size)
    val lines = received.head.split('\n').map(EventSerializers.read)
    assertEquals(List("Agent", "SbtUserTag_1_0"), lines.map(_.eventType).toList)
    assertEquals("""{"tag":"ci"}""", lines(1).json)
    assertTrue(messages.contains(s"published http://127.0.0.1/s/1"), messages.mkString("\n"))
  } finally {
    System.clearProperty("develocity.scan.publicServer")
    server.stop(0)
  }

  @Test def aDumpIsWrittenAndKeptForLaterButNotSent(): Unit = try {
    val dump = new File(Files.createTempDirectory("dump").toFile, "scan.jsonl")
    val previous = new File(Files.createTempDirectory("storage").toFile, "previous.jsonl")
    publish(new PublishingState(checker(None)), PublishPolicy.Mode.ALWAYS, Some(dump), previous)
    assertTrue(received.isEmpty)
    assertTrue(dump.isFile && previous.isFile)
    assertFalse(SpoolPublisher.termsMarker(previous).exists())
  } finally server.stop(0)
}
