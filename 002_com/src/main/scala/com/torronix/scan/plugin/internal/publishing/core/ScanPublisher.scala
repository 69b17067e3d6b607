/*
 * Publishes the build scan that SpoolPublisher kept under the storage directory. The checks come
 * first, each throwing IllegalStateException: the file must exist, a server must be set, and for
 * the public server the terms marker must sit beside the file. Upload errors propagate, so the
 * scan and its marker stay in place for another try. Only after a successful upload are both
 * deleted and the address reported.
 */
package com.torronix.scan.plugin.internal.publishing.core

import java.io.File
import java.net.URI

import com.torronix.enterprise.agent.info.BuildAgentInfos
import com.torronix.enterprise.agent.storage.AgentStorage
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion
import com.torronix.scan.plugin.internal.buildinfo.system.SystemInfo
import com.torronix.scan.plugin.internal.events.spool.SpoolPublisher
import com.torronix.scan.plugin.internal.http.HttpClientFactory
import com.torronix.scan.plugin.internal.logging.InternalLogger
import com.torronix.scan.plugin.internal.network.connection.ConnectionSettings
import com.torronix.scan.plugin.internal.output.FeedbackReporter
import com.torronix.scan.plugin.internal.publish.state.{PublishConfig, PublishListener}
import com.torronix.scan.plugin.internal.runtime.environment.AgentEnvironment
import com.torronix.scan.plugin.internal.upload.{ScanUploader, UploadEnvironment}

/**
 * Publishes the build scan kept by the last build (see SpoolPublisher) to the configured server.
 * To the public server only when the terms of use were accepted for that build.
 */
class ScanPublisher(reporter: FeedbackReporter, settings: ConnectionSettings, toolVersion: BuildAgentToolVersion,
                    storageDirectory: File, system: SystemInfo, environment: AgentEnvironment) {

  /** `listener` (may be null) is told the address of the published build scan. */
  def publish(listener: PublishListener): Unit = {
    val scan = AgentStorage.of(storageDirectory).previousScan
    if (!scan.isFile) throw new IllegalStateException(s"There is no build scan of a previous build to publish (looked for $scan).")
    if (settings.address.isEmpty()) throw new IllegalStateException("No Develocity server is configured to publish the build scan to.")
    // The access key follows PublishConfig: the configured key, else the one stored for the
    // server's host.
    val config = PublishConfig(settings.address, settings, BuildAgentInfos.resolve(BuildAgentInfos.defaultSettings(), storageDirectory).agentInfo())
    // The marker exists only when the capturing build had the terms accepted without a prompt; no
    // prompt is offered here.
    if (config.isPublicServer && !SpoolPublisher.termsMarker(scan).isFile)
      throw new IllegalStateException("The build scan of the previous build cannot be published: the terms of use were not accepted for it.")
    // A null hostname reads as "this machine".
    reporter.lifecycle(s"Publishing the build scan captured by the previous build on ${Option(system.hostname()).getOrElse("this machine")} (${toolVersion.toolType.shortName} ${toolVersion.toolVersion})...")
    val address: URI = new ScanUploader(ScanPublisher.asLogger(reporter)).upload(scan, config, HttpClientFactory.INSTANCE, UploadEnvironment.INSTANCE, environment, ScanPublisher.TimeoutMillis)
    scan.delete()
    SpoolPublisher.termsMarker(scan).delete()
    reporter.lifecycle(s"Publishing build scan...\n$address")
    // A null listener is skipped.
    Option(listener).foreach(_.published(address))
  }
}

object ScanPublisher {
  val TimeoutMillis: Int = 60000

  /**
   * Lets ScanUploader log through the user-facing reporter, mapping each level to the reporter
   * method of the same name.
   */
  private[internal] def asLogger(reporter: FeedbackReporter): InternalLogger = new InternalLogger {
    override def debug(message: String): Unit = reporter.debug(message)
    override def info(message: String): Unit = reporter.info(message)
    override def warn(message: String): Unit = reporter.warn(message)
    override def error(message: String, failure: Throwable): Unit = reporter.error(message, failure)
  }
}
