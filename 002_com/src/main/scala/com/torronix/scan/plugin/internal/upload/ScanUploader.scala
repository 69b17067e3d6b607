package com.torronix.scan.plugin.internal.upload

import java.io.File
import java.net.URI
import java.nio.file.Files
import java.util.zip.GZIPOutputStream

import com.torronix.scan.agent.common.http.HttpHeader
import com.torronix.scan.plugin.internal.http.HttpClientFactory
import com.torronix.scan.plugin.internal.logging.InternalLogger
import com.torronix.scan.plugin.internal.publish.state.PublishConfig
import com.torronix.scan.plugin.internal.runtime.environment.AgentEnvironment

/** How build scan uploads are encoded: the spool is sent gzip-compressed. */
final class UploadEnvironment private (val contentType: String, val contentEncoding: String)

object UploadEnvironment {
  val INSTANCE: UploadEnvironment = new UploadEnvironment("application/x-ndjson", "gzip")
}

class UploadException(message: String) extends RuntimeException(message)

/**
 * Sends a spooled build scan to the server: POST <server>scans/upload with the spool as the body;
 * the server answers 2xx with the build scan's address as the body's only text.
 */
class ScanUploader(logger: InternalLogger) {

  def upload(spool: File, config: PublishConfig, http: HttpClientFactory, environment: UploadEnvironment,
             agent: AgentEnvironment, timeoutMillis: Int): URI = {
    val settings = config.settings
    val target = config.server.resolve(ScanUploader.Route).uri
    val headers = settings.headers.headers ++
      config.accessKey.map(HttpClientFactory.bearer) ++
      settings.projectIdentifier.value.map(HttpHeader.of(ScanUploader.ProjectHeader, _)) :+
      HttpHeader.of("Content-Encoding", environment.contentEncoding) :+
      HttpHeader.of("X-Develocity-Agent", agent.describe)
    logger.debug(s"Uploading build scan to $target")
    val connection = http.open(target, headers, settings.proxyList, settings.isAllowUntrusted, timeoutMillis)
    val response = http.exchange(connection, "POST", Some(environment.contentType), Some { out =>
      val zip = new GZIPOutputStream(out)
      Files.copy(spool.toPath, zip)
      zip.finish()
    })
    if (!response.isSuccess) throw new UploadException(s"The server at ${config.server} refused the build scan (HTTP ${response.status}): ${response.text.trim}")
    URI.create(response.text.trim)
  }
}

object ScanUploader {
  val Route = "scans/upload"
  /** Names the project a request is made for (also sent by the build cache client). */
  val ProjectHeader = "X-Develocity-Project"
}
