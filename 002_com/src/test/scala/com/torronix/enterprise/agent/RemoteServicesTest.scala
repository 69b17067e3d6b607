package com.torronix.enterprise.agent

import java.io.OutputStream
import java.net.{InetSocketAddress, URI}
import java.nio.file.Files

import com.sun.net.httpserver.HttpServer
import com.torronix.develocity.stubs.server.StandInServer
import com.torronix.enterprise.agent.buildcache.client.{BuildCacheClient, LoadResult, RemoteClientBuilder}
import com.torronix.enterprise.agent.checkin.{CheckInClient, CheckInRequest}
import com.torronix.enterprise.agent.info.BuildAgentInfo
import com.torronix.scan.agent.common.http.HttpHeaders
import com.torronix.scan.agent.common.server.ServerAddress
import com.torronix.scan.plugin.internal.connection.usage.UserCount.UserCountKind
import com.torronix.scan.plugin.internal.network.connection.ConnectionSettings
import com.torronix.scan.plugin.internal.output.FeedbackReporter
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

/** The refusals of the cache and check-in clients that no sbt run reaches. */
class RemoteServicesTest {

  private val entry = new BuildCacheClient.EntryWriter {
    def getSize: Long = 5
    def writeTo(output: OutputStream): Unit = output.write("large".getBytes)
  }

  @Test def anEntryTooLargeAndAnInsecureProtocolAreRefused(): Unit = {
    // takes entries of at most 4 bytes
    val server = StandInServer.start(new StandInServer.Settings(0, null, false, null, 4L, 0, Files.createTempDirectory("stand-in")))
    try {
      val cache = URI.create(s"http://127.0.0.1:${server.activeLocalPort}/cache/")
      val client = new RemoteClientBuilder().serverUri(cache).allowInsecureProtocol(true).build()
      // The refusal carries the entry's declared size, so 5 comes back, not the server's limit of
      // 4.
      assertEquals(5L, client.store("k1", "application/octet-stream", entry).tooLarge.size)
      // refused before any connection
      val insecure = new RemoteClientBuilder().serverUri(cache).build().load("k1", "application/octet-stream", _ => ())
      assertEquals(LoadResult.LoadStatus.FAILED, insecure.getStatus)
      // The insecure-protocol text sits on the cause of the load error, not on the error itself;
      // the message is also passed so a failure shows it.
      assertTrue(insecure.getError.getCause.getMessage.contains("insecure protocol"), insecure.getError.getCause.getMessage)
    } finally server.stop().join()
  }

  @Test def aCheckInAnswered403IsReported(): Unit = {
    // the stand-in's check-in never answers 403, so a server that answers only that
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    // Every request to this path gets the same answer, whatever its method, headers or key.
    server.createContext("/build-agent/checkin/v1", exchange => {
      val body = "refused".getBytes
      // The headers, with the fixed body length of 7, must be sent before the body is written; the
      // client's error message is expected to join this status and body.
      exchange.sendResponseHeaders(403, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    server.start()
    try {
      val settings = ConnectionSettings.create(HttpHeaders.empty())
      // Points the settings at the ephemeral port chosen above; "bad" is just the key sent along.
      settings.serverAddress(ServerAddress.fromString(s"http://127.0.0.1:${server.getAddress.getPort}/"))
      settings.accessKey("bad")
      // Discards all feedback, so the test can rely only on the client's stored result.
      val reporter = new FeedbackReporter {
        def lifecycle(m: String): Unit = ()
        def info(m: String): Unit = ()
        def warn(m: String): Unit = ()
        def error(m: String): Unit = ()
        def error(m: String, t: Throwable): Unit = ()
        def debug(m: String): Unit = ()
      }
      val client = new CheckInClient(BuildAgentInfo.INSTANCE, _ => (), reporter)
      // The request is built for build-cache usage from the same settings.
      client.checkIn(CheckInRequest(settings.forUsage(UserCountKind.BUILD_CACHE)))
      assertTrue(client.result.error.getMessage.contains("failed (HTTP 403): refused"), client.result.error.getMessage)
    } finally server.stop(0)
  }
}
