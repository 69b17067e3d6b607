package com.torronix.scan.plugin.internal.usage

import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.time.{Instant, LocalDate, ZoneOffset}
import java.util.concurrent.Executor

import com.torronix.enterprise.agent.info.BuildAgentInfo
import com.torronix.scan.agent.common.http.HttpHeader
import com.torronix.scan.agent.common.server.AgentMetrics
import com.torronix.scan.agent.serialization.scan.lookup.EventSerializers.toJsonString
import com.torronix.scan.plugin.internal.events.time.Clock
import com.torronix.scan.plugin.internal.feature.detection.MetricValue
import com.torronix.scan.plugin.internal.http.HttpClientFactory
import com.torronix.scan.plugin.internal.output.FeedbackReporter

import scala.collection.JavaConverters._
import scala.collection.mutable

/** The builds one user ran with the plugin on one day (UTC), counted by build directory. */
final case class SessionBuildUsers(day: LocalDate, builds: Int)

/**
 * Reports daily users to the Develocity server: POST <server>usage/daily-users with a JSON object
 * {plugin, day, builds, features: {feature: [values]}} and the access key for the server. Nothing
 * is sent without a configured server.
 */
class DailyUsersSender(connection: () => AgentMetrics, pluginId: String, agentInfo: () => BuildAgentInfo, logger: FeedbackReporter) {

  def send(report: SessionBuildUsers, features: Seq[MetricValue]): Unit = {
    val metrics = connection()
    if (metrics.address.isEmpty()) logger.debug("No Develocity server is configured; daily users are not reported")
    else {
      val settings = metrics.settings
      val key = agentInfo().resolveAccessKey(metrics.address.url(), settings.configuredAccessKey.orNull)
      val usage = features.map(f => toJsonString(f.feature.id) + ":" + f.values.asScala.map(v => toJsonString(String.valueOf(v))).mkString("[", ",", "]"))
      val body = s"""{"plugin":${toJsonString(pluginId)},"day":"${report.day}","builds":${report.builds},"features":${usage.mkString("{", ",", "}")}}"""
      val http = HttpClientFactory.INSTANCE
      val headers = settings.headers.headers ++ (if (key.isPresent) Some(HttpClientFactory.bearer(key.get)) else None) :+ HttpHeader.of("Accept", "*/*")
      val response = http.exchange(http.open(metrics.address.resolve(DailyUsersSender.Route).uri, headers, settings.proxyList, settings.isAllowUntrusted, DailyUsersSender.TimeoutMillis),
        "POST", Some("application/json"), Some(_.write(body.getBytes(StandardCharsets.UTF_8))))
      if (!response.isSuccess) logger.debug(s"The server did not take the daily users report (HTTP ${response.status})")
    }
  }
}

object DailyUsersSender {
  val Route = "usage/daily-users"
  val TimeoutMillis = 10000
}

/**
 * Records the builds run in this JVM, by day, and says when a day's report is due: the first
 * time a report is asked for on a day, for the builds recorded that day. At most `maxBuilds`
 * build directories are counted a day, and days older than `daysToCapture` (1 when null) are
 * dropped. The executor is the one the report runs on; recording does not use it.
 */
class SessionSender(logger: FeedbackReporter, clock: Clock, dailyUsers: DailyUsersSender, executor: Executor,
                    daysToCapture: Integer, maxBuilds: Int) {

  private def today: LocalDate = Instant.ofEpochMilli(clock.currentTimeMillis()).atZone(ZoneOffset.UTC).toLocalDate

  def record(baseDir: Path, usageReporting: Boolean): Unit = SessionSender.synchronized {
    if (usageReporting) {
      val day = today
      val builds = SessionSender.builds.getOrElseUpdate(day, mutable.LinkedHashSet.empty)
      if (builds.size < maxBuilds) builds += baseDir.toAbsolutePath.normalize.toString
      val oldest = day.minusDays(Option(daysToCapture).fold(1)(_.intValue).toLong - 1)
      SessionSender.builds.keys.filter(_.isBefore(oldest)).toList.foreach(SessionSender.builds.remove)
    } else logger.debug("Usage reporting is off for this build")
  }

  /** The report due now, or null. */
  def pendingReport: SessionBuildUsers = SessionSender.synchronized {
    val day = today
    SessionSender.builds.get(day).filter(_ => !SessionSender.reported.contains(day)).map { builds =>
      SessionSender.reported += day
      SessionBuildUsers(day, builds.size)
    }.orNull
  }
}

object SessionSender {
  private val builds = mutable.Map.empty[LocalDate, mutable.LinkedHashSet[String]]
  private val reported = mutable.Set.empty[LocalDate]
}

/** Sends a due report with the features the build uses. */
class DailyUsersWriter(dailyUsers: DailyUsersSender, logger: FeedbackReporter) {
  def write(report: SessionBuildUsers, features: Seq[MetricValue]): Unit = {
    logger.debug(s"Reporting ${report.builds} build(s) on ${report.day}")
    dailyUsers.send(report, features)
  }
}
