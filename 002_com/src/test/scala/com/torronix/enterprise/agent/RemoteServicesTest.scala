package com.torronix.enterprise.agent

import java.io.{ByteArrayOutputStream, InputStream, OutputStream}
import java.net.{InetSocketAddress, URI}
import java.nio.file.Files

import com.sun.net.httpserver.HttpServer
import com.torronix.enterprise.agent.buildcache.client.{BuildCacheClient, LoadResult, RemoteClientBuilder}
import com.torronix.enterprise.agent.checkin.{CheckInClient, CheckInRequest}
import com.torronix.enterprise.agent.info.BuildAgentInfos
import com.torronix.enterprise.agent.storage.AgentStorage
import com.torronix.enterprise.version.buildagent.{BuildAgent, BuildAgentToolVersion, BuildAgentVersion}
import com.torronix.scan.agent.common.http.HttpHeaders
import com.torronix.scan.agent.common.server.ServerAddress
import com.torronix.scan.plugin.internal.agent.bootstrap.AgentBootstrap
import com.torronix.scan.plugin.internal.buildinfo.system.SystemInfo
import com.torronix.scan.plugin.internal.connection.usage.UserCount.UserCountKind
import com.torronix.scan.plugin.internal.http.HttpClientFactory
import com.torronix.scan.plugin.internal.network.connection.ConnectionSettings
import com.torronix.scan.plugin.internal.output.FeedbackReporter
import com.torronix.scan.plugin.internal.runtime.environment.AgentEnvironment
import org.junit.jupiter.api.Assertions.{assertEquals, assertNull, assertTrue}
import org.junit.jupiter.api.Test

import scala.collection.mutable

/** The cache, check-in and provisioning clients against a small server on loopback. */
class RemoteServicesTest {

  private val entries = mutable.Map.empty[String, Array[Byte]]

  private val server = {
    val s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    s.createContext("/cache/", exchange => {
      val key = exchange.getRequestURI.getPath.stripPrefix("/cache/")
      val authorized = exchange.getRequestHeaders.getFirst("Authorization") == HttpClientFactory.basic("u", "p")
      val (status, body) = (exchange.getRequestMethod, entries.get(key)) match {
        case _ if !authorized => (401, Array.emptyByteArray)
        case ("PUT", _) if key == "big" => (413, Array.emptyByteArray)
        case ("PUT", _) => entries(key) = HttpClientFactory.readAll(exchange.getRequestBody); (201, Array.emptyByteArray)
        case ("GET", Some(bytes)) => (200, bytes)
        case _ => (404, Array.emptyByteArray)
      }
      exchange.sendResponseHeaders(status, if (body.isEmpty) -1 else body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    s.createContext("/access-keys/provision", exchange => {
      val body = "key-1".getBytes
      exchange.sendResponseHeaders(200, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    s.createContext("/build-agent/checkin/v1", exchange => {
      val accepted = exchange.getRequestHeaders.getFirst("Authorization") == "Bearer key-1"
      val body = s"""{"edge": {"url": "http://127.0.0.1:1/", "name": "edge-1", "displayName": "local"}}""".getBytes
      exchange.sendResponseHeaders(if (accepted) 200 else 403, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    s.start()
    s
  }
  private val base = URI.create(s"http://127.0.0.1:${server.getAddress.getPort}/")

  private def client(password: String, insecure: Boolean = true) = new RemoteClientBuilder().serverUri(base.resolve("/cache/"))
    .allowInsecureProtocol(insecure).credentials("u", password).build()

  private def load(c: BuildCacheClient, key: String): (LoadResult, String) = {
    val out = new ByteArrayOutputStream()
    val result = c.load(key, "application/octet-stream", (input: InputStream) => out.write(HttpClientFactory.readAll(input)))
    (result, out.toString("UTF-8"))
  }

  private def writer(text: String): BuildCacheClient.EntryWriter = new BuildCacheClient.EntryWriter {
    def getSize: Long = text.length
    def writeTo(output: OutputStream): Unit = output.write(text.getBytes)
  }

  @Test def cacheEntriesAreStoredAndLoadedAndRefusalsReported(): Unit = try {
    val c = client("p")
    assertEquals(LoadResult.LoadStatus.NOT_FOUND, load(c, "k1")._1.getStatus)
    assertTrue(c.store("k1", "application/octet-stream", writer("entry")).stored)
    assertEquals((LoadResult.LoadStatus.FOUND, "entry"), { val (r, text) = load(c, "k1"); (r.getStatus, text) })
    assertEquals(5L, c.store("big", "application/octet-stream", writer("large")).tooLarge.size)
    val refused = load(client("wrong"), "k1")._1
    assertEquals(LoadResult.LoadStatus.FAILED, refused.getStatus)
    assertTrue(refused.getError.getCause.getMessage.contains("refused the credentials"))
    assertTrue(load(client("p", insecure = false), "k1")._1.getError.getCause.getMessage.contains("insecure protocol"))
  } finally server.stop(0)

  @Test def aProvisionedKeyIsStoredAndCarriedByTheCheckIn(): Unit = try {
    val storage = Files.createTempDirectory("storage").toFile
    val settings = ConnectionSettings.create(HttpHeaders.empty())
    settings.serverAddress(ServerAddress.fromString(base.toString))
    val messages = mutable.Buffer.empty[String]
    val reporter = new FeedbackReporter {
      def lifecycle(m: String): Unit = messages += m
      def info(m: String): Unit = messages += m
      def warn(m: String): Unit = messages += m
      def error(m: String): Unit = messages += m
      def error(m: String, t: Throwable): Unit = messages += m
      def debug(m: String): Unit = ()
    }
    val checkIn = () => {
      val info = BuildAgentInfos.resolve(BuildAgentInfos.defaultSettings(), storage).agentInfo()
      val c = new CheckInClient(info, _ => (), reporter)
      c.checkIn(CheckInRequest(settings.forUsage(UserCountKind.BUILD_CACHE)))
      c.result
    }
    new AgentBootstrap(reporter, settings, BuildAgentToolVersion.of(BuildAgentVersion.parse("1.13.0"), BuildAgentVersion.parse("1.0")),
      AgentStorage.of(storage).pluginFile(), SystemInfo.current(), AgentEnvironment.forTool(BuildAgent.SBT)).start(null)
    assertEquals(Map("127.0.0.1" -> "key-1"), AgentStorage.of(storage).accessKeys)
    val response = checkIn()
    assertNull(response.error)
    assertEquals(("edge-1", "local"), (response.edgeServer.id, response.edgeServer.location))
    settings.accessKey("bad")
    assertTrue(checkIn().error.getMessage.contains("HTTP 403"))
  } finally server.stop(0)
}
