package com.torronix.enterprise.agent.shared.checkin.api.model

import java.net.{URI, URL}

/** The edge server a check-in assigned to this agent: its id, address and region (its location). */
final case class CheckInResult(id: String, uri: URI, region: String) {
  def url: URL = uri.toURL
  def location: String = region
}
