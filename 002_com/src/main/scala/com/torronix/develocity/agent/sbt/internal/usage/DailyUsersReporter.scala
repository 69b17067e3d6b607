/*
 * Records daily plugin usage for the current build and writes any pending usage report. A
 * DailyUsersSender gets user-count connection settings, an id made from the plugin name and agent
 * major.minor version, and the agent session. A SessionSender wraps that sender with the system
 * clock, the shared agent executor and an optional days-to-capture system property. A
 * DailyUsersWriter writes pending reports together with local and remote build-cache feature
 * metrics. report() runs the whole sequence through BuildAgentRunner.runner and logs any failure
 * instead of propagating it.
 */
package com.torronix.develocity.agent.sbt.internal.usage

import com.torronix.develocity.agent.sbt.internal.PluginContext
import com.torronix.develocity.agent.sbt.internal.buildscan.BuildAgentRunner
import com.torronix.develocity.agent.sbt.internal.config.{ConnectionSettingsFactory, DevelocitySettings}
import com.torronix.develocity.agent.sbt.internal.feature.{LocalBuildCacheFeature, RemoteBuildCacheFeature}
import com.torronix.scan.plugin.internal.events.time.Clock
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion
import com.torronix.scan.plugin.internal.buildscan.metrics.MetricSources
import com.torronix.scan.plugin.internal.output.{FeedbackReporter => ReportLogger}
import com.torronix.scan.plugin.internal.connection.usage.UserCount.UserCountKind
import com.torronix.scan.plugin.internal.feature.detection.MetricSet
import com.torronix.scan.plugin.internal.usage.metrics.{MetricSource, SenderFactory}
import com.torronix.scan.plugin.internal.usage.{DailyUsersSender, DailyUsersWriter, SessionSender}

import java.nio.file.Path

private[internal] class DailyUsersReporter(logger: ReportLogger, baseDir: Path, context: PluginContext) {

  private val pluginId = s"Develocity sbt Plugin/${CurrentBuildAgentVersion.get.majorAndMinor}"
  private val dailyUsers = new DailyUsersSender(
    () => ConnectionSettingsFactory.createConnectionSettings(context.getConfiguration, Some(context.getUserAgent))
      .forUsage(UserCountKind.USER_COUNT),
    getPluginId,
    () => context.getAgentSession,
    logger
  )
  private val sink: SessionSender = new SessionSender(
    logger,
    Clock.system(),
    getDailyUsers,
    BuildAgentRunner.executor,
    DevelocitySettings.daysToCapture.lookup(sys.props).map(Int.box(_)).orNull,
    15
  )
  private val writer: DailyUsersWriter = new DailyUsersWriter(getDailyUsers, logger)

  private def getPluginId: String = pluginId

  private def getDailyUsers: DailyUsersSender = dailyUsers

  private def getSink: SessionSender = sink

  private def getWriter: DailyUsersWriter = writer

  def report(): Unit = {
    BuildAgentRunner.runner.run(() => {
      // Recording is online unless the offline switch is set.
      getSink.record(baseDir, !context.getSwitches.offline)
      val sessionBuildUsers = getSink.pendingReport
      // A null pending report means there is nothing to write.
      if (sessionBuildUsers != null) {
        getWriter.write(sessionBuildUsers, metricSources(context))
      }
    }, errorHandler(logger))
  }

  private def metricSources(ctx: PluginContext) = {
    // A fresh metric set is created on each report, and both cache feature objects share it.
    val metricSet = MetricSet.of(MetricSources.initialize())
    SenderFactory.create(
      new LocalBuildCacheFeature(ctx, metricSet),
      new RemoteBuildCacheFeature(ctx, metricSet),
      MetricSource.of(metricSet)
    ).features
  }

  private def errorHandler(logger: ReportLogger): java.util.function.Consumer[Throwable] = t => {
    logger.error("Unexpected failure sending daily users", t)
  }

}
