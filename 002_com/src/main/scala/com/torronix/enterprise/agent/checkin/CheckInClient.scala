package com.torronix.enterprise.agent.checkin

import com.torronix.enterprise.agent.checkin.client.model.edge.CheckInResponse
import com.torronix.enterprise.agent.info.BuildAgentInfo
import com.torronix.enterprise.agent.shared.checkin.api.model.CheckInResult
import com.torronix.scan.agent.common.http.HttpHeader
import com.torronix.scan.agent.common.server.AgentMetrics
import com.torronix.scan.plugin.internal.http.HttpClientFactory
import com.torronix.scan.plugin.internal.output.FeedbackReporter

import java.net.URI
import scala.util.control.NonFatal

class CheckInException(message: String) extends RuntimeException(message)

final case class CheckInRequest(metrics: AgentMetrics)

/**
 * Asks the server which edge serves this agent: GET <server>build-agent/checkin/v1 with the access
 * key for the server. The answer (as the 004 tool's check-in reads it) is {"edge": {"url", "name",
 * "displayName"}}, or {"edge": null} when no edge serves the agent; the edge's name is its id and
 * its display name its location. The answer is kept in `result` and handed to `onResponse`.
 */
class CheckInClient(agentInfo: BuildAgentInfo, onResponse: CheckInResponse => Unit, reporter: FeedbackReporter) {

  @volatile private var response: CheckInResponse = _

  def result: CheckInResponse = response

  def checkIn(request: CheckInRequest): Unit = {
    val server = request.metrics.address
    if (server.isEmpty()) throw new CheckInException("Edge discovery needs a Develocity server address.")
    val settings = request.metrics.settings
    val key = agentInfo.resolveAccessKey(server.url(), settings.configuredAccessKey.orNull)
    if (!key.isPresent) throw new CheckInException(s"Edge discovery needs an access key for ${server.host}.")
    val target = server.resolve(CheckInClient.Route).uri
    reporter.debug(s"Checking in with $target")
    response = try {
      val http = HttpClientFactory.INSTANCE
      val headers = settings.headers.headers :+ HttpHeader.of("Accept", "application/json") :+ HttpClientFactory.bearer(key.get)
      val answer = http.exchange(http.open(target, headers, settings.proxyList, settings.isAllowUntrusted, CheckInClient.TimeoutMillis), "GET", None, None)
      answer.status match {
        case 200 if CheckInClient.NoEdge.findFirstIn(answer.text).isDefined => CheckInResponse(null, null)
        case 200 =>
          def field(name: String) = CheckInClient.stringField(answer.text, name)
            .getOrElse(throw new CheckInException(s"The check-in answer of $server has no edge '$name'."))
          CheckInResponse(CheckInResult(field("name"), URI.create(field("url")), field("displayName")), null)
        case status => CheckInResponse(null, new CheckInException(s"The check-in with $server failed (HTTP $status): ${answer.text.trim}"))
      }
    } catch {
      case NonFatal(e) => CheckInResponse(null, e)
    }
    onResponse(response)
  }
}

object CheckInClient {
  val Route = "build-agent/checkin/v1"
  val TimeoutMillis = 10000

  private val NoEdge = "\"edge\"\\s*:\\s*null".r

  /** The string value of a top-level field of a flat JSON object. */
  private def stringField(json: String, name: String): Option[String] =
    ("\"" + java.util.regex.Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").r
      .findFirstMatchIn(json).map(_.group(1).replaceAll("\\\\(.)", "$1"))
}
