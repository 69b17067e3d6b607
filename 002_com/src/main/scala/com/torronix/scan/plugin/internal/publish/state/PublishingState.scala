package com.torronix.scan.plugin.internal.publish.state

import java.net.URI
import java.util.{List => JList}

import com.torronix.develocity.agent.sbt.internal.config.DevelocitySettings
import com.torronix.enterprise.agent.info.BuildAgentInfo
import com.torronix.scan.agent.common.server.ServerAddress
import com.torronix.scan.plugin.internal.network.connection.ConnectionSettings
import com.torronix.scan.plugin.internal.operations.publishing.Publishing
import com.torronix.scan.plugin.internal.publishing.termsofuse.AbstractTermsOfUseChecker

/** Whether a build scan is published: set from the build's configuration before publishing. */
object PublishPolicy {
  sealed trait Mode
  object Mode {
    case object ALWAYS extends Mode
    case object UNSPECIFIED extends Mode
  }
}

final class PublishOptions {
  @volatile private var current: PublishPolicy.Mode = PublishPolicy.Mode.UNSPECIFIED

  def setMode(mode: PublishPolicy.Mode): Unit = current = mode

  def mode: PublishPolicy.Mode = current
}

/** Told of each build scan published, with its address. */
trait PublishListener {
  def published(address: URI): Unit
}

/** Callbacks registered by the build for a published build scan. */
trait PublishHooks extends PublishListener

object PublishHooks {
  def none(): PublishHooks = _ => ()
}

/** Tells the user how publishing went. */
trait ResultReporter extends PublishListener {
  def notPublished(reason: String): Unit
  def failed(message: String, cause: Throwable): Unit
}

/**
 * The server build scans are published to, how to reach it, and the access key for it: the one
 * configured, else the one stored for the server's host.
 */
final case class PublishConfig(server: ServerAddress, settings: ConnectionSettings, agentInfo: BuildAgentInfo) {

  def accessKey: Option[String] =
    if (server.isEmpty()) None
    else {
      val key = agentInfo.resolveAccessKey(server.url(), settings.configuredAccessKey.orNull)
      if (key.isPresent) Some(key.get) else None
    }

  def isPublicServer: Boolean = !server.isEmpty() && server.host.equalsIgnoreCase(PublicServer.address.getHost)
}

/**
 * The public build scan server, whose use needs the terms of use accepted. The system property
 * develocity.scan.publicServer points it elsewhere, e.g. at a local stand-in.
 */
object PublicServer {
  def address: URI = DevelocitySettings.publicServer.getOrDefault(sys.props, URI.create("https://scans.torronix.com"))
}

object PublishingState {
  sealed trait Acceptance
  object Acceptance {
    case object YES extends Acceptance
    case object NO extends Acceptance
    case object UNSPECIFIED extends Acceptance
  }
}

/** The publishing state of one build: disabled or not, and the terms of use answer. */
final class PublishingState(termsOfUse: AbstractTermsOfUseChecker) {

  @volatile private var disabled = false
  @volatile private var acceptance: PublishingState.Acceptance = PublishingState.Acceptance.UNSPECIFIED

  def disable(): Unit = disabled = true

  def isDisabled: Boolean = disabled

  def setAcceptance(value: PublishingState.Acceptance): Unit = acceptance = value

  def summarize(failures: JList[Throwable], config: PublishConfig): Publishing.Settings =
    Publishing.Settings(failures, config.accessKey.isDefined)

  /** For the public server: the reasons the terms of use stand in the way, asking the user if needed. */
  def termsProblems(config: PublishConfig): List[String] =
    if (!config.isPublicServer) Nil
    else acceptance match {
      case PublishingState.Acceptance.YES => Nil
      case PublishingState.Acceptance.NO => List("The terms of use were declined.")
      case PublishingState.Acceptance.UNSPECIFIED => termsOfUse.check()
    }

  /** Whether the terms are accepted without asking anyone (used for a build scan kept for later). */
  def termsAcceptedWithoutPrompt: Boolean =
    acceptance == PublishingState.Acceptance.YES || (acceptance == PublishingState.Acceptance.UNSPECIFIED && termsOfUse.problems().isEmpty)

  def refusalMessage(problems: List[String]): String = termsOfUse.refusalMessage(problems)
}
