/*
 * Message holding a check-in outcome: the result, or an optional failure.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import com.torronix.enterprise.agent.shared.checkin.api.model.CheckInResult

case class DevelocityCheckInFinished(result: Either[Option[Throwable], CheckInResult]) extends SbtMessage
