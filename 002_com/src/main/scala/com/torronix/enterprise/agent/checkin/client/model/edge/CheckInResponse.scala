package com.torronix.enterprise.agent.checkin.client.model.edge

import com.torronix.enterprise.agent.shared.checkin.api.model.CheckInResult

/** The outcome of a check-in: the edge (null when none was assigned), or the error (null when none). */
final case class CheckInResponse(edgeServer: CheckInResult, error: Throwable)
