package com.torronix.develocity.agent.sbt.internal

import java.io.File
import java.net.InetAddress

import com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
import com.torronix.develocity.agent.sbt.internal.logging.CloseableLogger
import com.torronix.enterprise.agent.storage.AgentStorage
import com.torronix.enterprise.version.buildagent.{BuildAgent, BuildAgentToolVersion}
import com.torronix.scan.agent.common.server.ServerAddress
import com.torronix.scan.plugin.internal.events.BuildEventSink
import com.torronix.scan.plugin.internal.events.time.EventTimestamp
import com.torronix.scan.plugin.internal.publish.state.PublicServer
import com.torronix.scan.plugin.internal.runtime.environment.AgentEnvironment
import sbt.util.{Level, Logger}
import sbt.{BasicCommandStrings, BuildPaths}

import scala.util.control.NonFatal

/**
 * What the capture of a build scan reads from the plugin context: the build's configuration,
 * loggers, directories and structure, and how the build runs.
 */
final class AgentContext(plugin: PluginContext) {

  def logger: Logger = plugin.getLogger

  def logLevel: Level.Value = plugin.getLogLevel

  /**
   * The storage directory is the one the plugin resolved, so that stored access keys are found
   * when no directory is configured.
   */
  def configuration: DevelocityConfiguration = {
    val configuration = plugin.getConfiguration
    if (configuration.storageDirectory.isDefined) configuration
    else configuration.withStorageDirectory(storageDirectory)
  }

  def layout: DirectorySource = plugin.getPathConfig

  def structure: BuildStructureData = plugin.getStructure

  def environment: AgentEnvironment = AgentEnvironment.forTool(BuildAgent.SBT)

  def invocationId: String = plugin.getBuildAgentKey

  def isInteractive: Boolean = plugin.isSwitchEnabled

  /** The sbt version (with the plugin's), e.g. for choosing how the terms of use are asked for. */
  def toolVersion: BuildAgentToolVersion = plugin.getToolVersion

  /** Drops the build agent information read from the storage directory; the next use reads it again. */
  def clearAgentSession(): Unit = plugin.clearAgentSession()

  /** sbt without command progress (legacy mode) gives no resource usage. */
  def skipResourceUsage: Boolean = plugin.isLegacyMode

  def buildModes: AgentContext.BuildModes = {
    val state = plugin.getCurrentState
    val commands = (state.currentCommand.toList ++ state.remainingCommands).map(_.trim)
    AgentContext.BuildModes(
      interactive = isInteractive,
      batch = !isInteractive,
      server = commands.contains(BasicCommandStrings.StartServer),
      client = sys.props.get("sbt.client").exists(_.equalsIgnoreCase("true")),
      continuous = commands.exists(_.startsWith("~")),
      offline = plugin.getSwitches.offline
    )
  }

  def hostnameResolver: AgentContext.HostnameResolver.type = AgentContext.HostnameResolver

  /** Logs to the console and, when build logging is captured, into the build scan. */
  def eventLogger(timestamp: EventTimestamp, eventSink: BuildEventSink): CloseableLogger = plugin.createLogger(timestamp, eventSink)

  /** Where the build scan of this build is kept for a later publication. */
  def scanLocation: File = AgentStorage.of(storageDirectory).previousScan

  /** The server build scans go to when none is configured. */
  def defaultServer: ServerAddress = ServerAddress.fromString(PublicServer.address.toString)

  /** The plugin's storage directory: the resolved one, else the configured one, else the default. */
  def storageDirectory: File =
    layout.asDirectories.map(_.storageDir.toFile)
      .orElse(plugin.getConfiguration.storageDirectory)
      .getOrElse(new File(BuildPaths.defaultGlobalBase, ".develocity"))
}

object AgentContext {

  def apply(plugin: PluginContext): AgentContext = new AgentContext(plugin)

  final case class BuildModes(interactive: Boolean, batch: Boolean, server: Boolean, client: Boolean, continuous: Boolean, offline: Boolean)

  /** The name of this machine as other machines know it, looked up once. */
  object HostnameResolver {

    @volatile private var resolved: Option[String] = None

    /** Null when the name cannot be found; the reason goes to warn. */
    def resolve(warn: String => Unit): String = resolved.getOrElse {
      try {
        val name = InetAddress.getLocalHost.getCanonicalHostName
        resolved = Some(name)
        name
      } catch {
        case NonFatal(e) =>
          warn(s"Could not resolve the public host name of this machine: ${e.getMessage}")
          null
      }
    }
  }
}
