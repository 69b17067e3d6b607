package com.torronix.scan.plugin.internal.agent.bootstrap

import java.io.File
import java.nio.charset.StandardCharsets
import java.util.function.Consumer

import com.torronix.enterprise.agent.storage.AgentStorage
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion
import com.torronix.scan.agent.common.http.HttpHeader
import com.torronix.scan.agent.serialization.scan.lookup.EventSerializers
import com.torronix.scan.plugin.internal.buildinfo.system.SystemInfo
import com.torronix.scan.plugin.internal.http.HttpClientFactory
import com.torronix.scan.plugin.internal.network.connection.ConnectionSettings
import com.torronix.scan.plugin.internal.output.FeedbackReporter
import com.torronix.scan.plugin.internal.runtime.environment.AgentEnvironment

/**
 * Provisions an access key for this build environment: POST <server>access-keys/provision with a
 * JSON description of the environment; the server answers 2xx with the new key as the body's only
 * text. The key is stored for the server's host in `keysFile`, replacing an older one.
 */
class AgentBootstrap(reporter: FeedbackReporter, settings: ConnectionSettings, toolVersion: BuildAgentToolVersion,
                     keysFile: File, system: SystemInfo, environment: AgentEnvironment) {

  /** `onProvisioned` (may be null) is given the host the new key was stored for. */
  def start(onProvisioned: Consumer[String]): Unit = {
    val server = settings.address
    if (server.isEmpty()) throw new IllegalStateException("A Develocity server URL must be configured to provision an access key.")
    val target = server.resolve(AgentBootstrap.Route).uri
    reporter.lifecycle(s"Requesting a new access key from $server ...")
    val description = Map(
      "hostname" -> Option(system.hostname()).getOrElse(""),
      "username" -> Option(system.username()).getOrElse(""),
      "os" -> system.os().name(),
      "tool" -> environment.tool.shortName,
      "toolVersion" -> toolVersion.toolVersion.asString(),
      "agentVersion" -> environment.agentVersion.asString()
    )
    val body = description.map { case (k, v) => s"${EventSerializers.toJsonString(k)}:${EventSerializers.toJsonString(v)}" }.mkString("{", ",", "}")
    val http = HttpClientFactory.INSTANCE
    val connection = http.open(target, settings.headers.headers :+ HttpHeader.of("Accept", "text/plain"), settings.proxyList, settings.isAllowUntrusted, AgentBootstrap.TimeoutMillis)
    val response = http.exchange(connection, "POST", Some("application/json"), Some(_.write(body.getBytes(StandardCharsets.UTF_8))))
    val key = response.text.trim
    if (!response.isSuccess || key.isEmpty) throw new IllegalStateException(s"The server $server did not provision an access key (HTTP ${response.status}): ${response.text.trim}")
    new AgentStorage.KeysFile(keysFile).store(server.host, key)
    reporter.lifecycle(s"A new access key for ${server.host} was stored in $keysFile.")
    Option(onProvisioned).foreach(_.accept(server.host))
  }
}

object AgentBootstrap {
  val Route = "access-keys/provision"
  val TimeoutMillis: Int = 60000
}
