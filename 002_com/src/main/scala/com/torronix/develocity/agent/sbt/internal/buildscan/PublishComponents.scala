package com.torronix.develocity.agent.sbt.internal.buildscan

import java.io.File
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date

import com.torronix.develocity.agent.sbt.internal.AgentContext
import com.torronix.develocity.agent.sbt.internal.config.DevelocitySettings
import com.torronix.scan.plugin.internal.http.HttpClientFactory
import com.torronix.scan.plugin.internal.logging.{FailureCollector, InternalLogger}
import com.torronix.scan.plugin.internal.publish.state.{PublishingState, ResultReporter}
import com.torronix.scan.plugin.internal.upload.{ScanUploader, UploadEnvironment}

/**
 * The parts SpoolPublisher needs to end a build scan.
 */
object PublishComponents {

  /**
   * With -Dscan.dump, the file the build scan is written to instead of being sent: beside the kept
   * build scan, named by the time it is written.
   */
  def dumpLocation(scanLocation: File, logger: InternalLogger, context: AgentContext): Option[File] =
    if (!DevelocitySettings.dumpScan) None
    else {
      val dump = new File(scanLocation.getAbsoluteFile.getParentFile, s"build-scan-${new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(new Date)}.scan")
      logger.debug(s"The build scan is dumped to $dump")
      Some(dump)
    }

  /** Tells the user the address of the published build scan, or why there is none. */
  def resultReporter(logger: InternalLogger, context: AgentContext): ResultReporter = new ResultReporter {
    override def published(address: URI): Unit = logger.info(s"Publishing build scan...\n$address")

    override def notPublished(reason: String): Unit = logger.warn(reason)

    override def failed(message: String, cause: Throwable): Unit = logger.error(message, cause)
  }

  def uploader(logger: InternalLogger, httpClientFactory: HttpClientFactory, uploadEnvironment: UploadEnvironment, context: AgentContext): ScanUploader =
    new ScanUploader(logger)

  /**
   * The publishing state of this build scan; the terms of use are those of the configuration, or
   * asked for at a prompt.
   */
  def publishingState(logger: InternalLogger, context: AgentContext): PublishingState = {
    val collector: FailureCollector = message => logger.info(message)
    new PublishingState(TermsOfUseCheckerFactory.create(context.configuration, collector, context.isInteractive, context.toolVersion))
  }
}
