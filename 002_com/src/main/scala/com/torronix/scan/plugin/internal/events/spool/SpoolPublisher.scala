/*
 * Ends a build's event capture and decides what becomes of the spooled events. stop must run
 * first: it lets the worker drain its events before the spooler is closed, and yields the spooled
 * file that publish takes. publish either writes the spool to a dump location, reports why it is
 * not published, or uploads it. It then keeps a copy with a terms-of-use marker for ScanPublisher
 * to publish later, and deletes the spool at the end whatever happened.
 */
package com.torronix.scan.plugin.internal.events.spool

import java.io.File
import java.nio.file.{Files, StandardCopyOption}
import java.time.Duration
import java.util.{List => JList}

import com.torronix.scan.plugin.internal.events.time.Clock
import com.torronix.scan.plugin.internal.http.HttpClientFactory
import com.torronix.scan.plugin.internal.logging.{InternalLogger, UserConsole}
import com.torronix.scan.plugin.internal.publish.state.{PublishConfig, PublishHooks, PublishListener, PublishOptions, PublishPolicy, PublishingState, ResultReporter}
import com.torronix.scan.plugin.internal.runtime.environment.AgentEnvironment
import com.torronix.scan.plugin.internal.upload.{ScanUploader, UploadEnvironment}
import com.torronix.scan.plugin.internal.worker.Worker

import scala.util.control.NonFatal

/** Ends the capture of a build scan and then dumps, keeps or publishes it. */
object SpoolPublisher {

  /** Waits for the worker to write every event it was given (at most a minute), then closes the spool. */
  def stop(worker: Worker, spooler: EventSpooler): SpooledEvents = {
    worker.stop(60000L)
    spooler.close()
  }

  /** The file beside a kept build scan that records whether the terms of use were accepted when it was captured. */
  def termsMarker(scan: File): File = new File(scan.getPath + ".terms-accepted")

  /**
   * Nothing is kept when publishing is disabled or the spool has no file. Otherwise the first
   * matching case wins. A dump location takes precedence over publishing, so a build with one is
   * never uploaded. Without one, a mode other than ALWAYS or an empty server address stops before
   * the terms of use are looked at.
   */
  def publish(timeout: Duration, console: UserConsole, clock: Clock, events: SpooledEvents, dumpLocation: Option[File],
              reporter: ResultReporter, http: HttpClientFactory, uploadEnvironment: UploadEnvironment, uploader: ScanUploader,
              scanLocation: File, state: PublishingState, logger: InternalLogger, environment: AgentEnvironment,
              config: PublishConfig, options: PublishOptions, hooks: PublishHooks, listeners: Seq[PublishListener],
              failures: JList[Throwable]): Unit = {
    val spool = events.file
    try {
      if (state.isDisabled || spool.isEmpty) {
        logger.debug("Build scan publishing is disabled for this build")
      } else {
        dumpLocation match {
          case Some(dump) =>
            copy(spool.get, dump)
            console.info(s"Build scan written to $dump")
          case None if options.mode != PublishPolicy.Mode.ALWAYS =>
            reporter.notPublished("Publishing was not requested for this build.")
          case None if config.server.isEmpty() =>
            reporter.notPublished("No Develocity server is configured.")
          case None =>
            // This may prompt the user: for the public server with no answer yet, the checker
            // prompts before it lists the problems.
            val problems = state.termsProblems(config)
            if (problems.nonEmpty) reporter.notPublished(state.refusalMessage(problems))
            else upload(spool.get, timeout, clock, reporter, http, uploadEnvironment, uploader, logger, environment, config, hooks, listeners, failures)
        }
        // Runs after whichever case was taken, including a failed upload, because upload reports
        // its error instead of throwing. An exception while copying to the dump skips it, and the
        // finally block still deletes the spool.
        keep(spool.get, scanLocation, state, logger)
      }
    } finally spool.foreach(_.delete())
  }

  private def upload(spool: File, timeout: Duration, clock: Clock, reporter: ResultReporter, http: HttpClientFactory,
                     uploadEnvironment: UploadEnvironment, uploader: ScanUploader, logger: InternalLogger,
                     environment: AgentEnvironment, config: PublishConfig, hooks: PublishHooks,
                     listeners: Seq[PublishListener], failures: JList[Throwable]): Unit = {
    val started = clock.currentTimeMillis()
    logger.debug(s"Publishing the build scan of a build with ${failures.size} failure(s)")
    try {
      // The returned address goes to the reporter first, then the hooks, then each listener in
      // order. An exception from any of them is caught below and reported as a failed publication.
      val address = uploader.upload(spool, config, http, uploadEnvironment, environment, timeout.toMillis.toInt)
      logger.debug(s"Build scan uploaded in ${clock.currentTimeMillis() - started} ms")
      (reporter +: hooks +: listeners).foreach(_.published(address))
    } catch {
      // Non-fatal errors are reported rather than rethrown, so publish still goes on to keep the
      // scan.
      case NonFatal(e) => reporter.failed(s"The build scan could not be published: ${e.getMessage}", e)
    }
  }

  /** Keeps a copy as the previous build scan, for a later publication, with the terms of use answer given by now. */
  private def keep(spool: File, scanLocation: File, state: PublishingState, logger: InternalLogger): Unit =
    try {
      copy(spool, scanLocation)
      val marker = termsMarker(scanLocation)
      // ScanPublisher refuses to publish a kept scan to the public server without this marker.
      // createNewFile leaves an existing marker in place, and a stale marker is removed when the
      // terms are not accepted without prompting.
      if (state.termsAcceptedWithoutPrompt) marker.createNewFile() else marker.delete()
    } catch {
      case e: java.io.IOException => logger.error(s"Could not keep the build scan at $scanLocation", e)
    }

  private def copy(from: File, to: File): Unit = {
    // Creates any missing parent directories. The absolute form gives a parent even for a bare
    // file name, and the Option guards a root path, whose parent is null.
    Option(to.getAbsoluteFile.getParentFile).foreach(_.mkdirs())
    // Overwrites any earlier dump or kept scan at the target.
    Files.copy(from.toPath, to.toPath, StandardCopyOption.REPLACE_EXISTING)
  }
}
