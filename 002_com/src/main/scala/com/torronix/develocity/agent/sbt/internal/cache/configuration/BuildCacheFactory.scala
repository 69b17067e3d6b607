/*
 * Builds the local and remote build cache settings from the sbt plugin context, prints them as a
 * readable summary, and maps them onto the build-scan event model connectors. createConfiguration
 * accepts only an SbtPluginContext. The local side is read directly from the user configuration.
 * The remote side first resolves an access key and may run an edge discovery check-in, bounded by
 * a timeout. It then falls back to the configured cache URL, and finally to the Develocity
 * server's "/cache/" path. logConfiguration and toBuildCacheConfiguration both consume the
 * resulting BuildCacheConfiguration value without changing it.
 */
package com.torronix.develocity.agent.sbt.internal.cache.configuration

import java.net.{URI, URISyntaxException}
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeUnit.MILLISECONDS

import com.torronix.develocity.agent.sbt.api.configuration.{LocalBuildCache, LocalBuildCacheCleanup, RemoteBuildCache}
import com.torronix.develocity.agent.sbt.internal.cache.BuildLogger
import com.torronix.develocity.agent.sbt.internal.buildcache.cache2.{LocalBuildCacheCleanupConfiguration, LocalBuildCacheConfiguration, RemoteBuildCacheConfiguration, RemoteBuildCacheDetails}
import com.torronix.develocity.agent.sbt.internal.buildscan.{FileRefResolver, TaskRunner}
import com.torronix.develocity.agent.sbt.internal.config.DevelocitySettings.edgeSelectionTimeout
import com.torronix.develocity.agent.sbt.internal.config.{ConnectionSettingsFactory, PropertyCollector}
import com.torronix.develocity.agent.sbt.internal.listeners.DevelocityCheckInFinished
import com.torronix.develocity.agent.sbt.internal.logging.XsbtiLoggerAdapter
import com.torronix.develocity.agent.sbt.internal.buildcache.status._
import com.torronix.develocity.agent.sbt.internal.{PluginContext, SbtDirectories, SbtPluginContext}
import com.torronix.enterprise.agent.checkin.{CheckInClient, CheckInException, CheckInRequest}
import com.torronix.enterprise.agent.checkin.client.model.edge.CheckInResponse
import com.torronix.scan.agent.common.http.RequestAddress
import com.torronix.scan.agent.common.http.proxy.{ProxySettings => HttpProxySettings}
import com.torronix.scan.agent.common.server.{AgentMetrics, ServerAddress}
import com.torronix.scan.eventmodel.sbt.buildcache.SbtBuildCacheDisabledReasonCategory_1.BUILD_CACHE_DISABLED_BY_USER
import com.torronix.scan.eventmodel.sbt.buildcache.SbtBuildCacheRemoteAuthenticationType_1.{ACCESS_KEY, NONE, USERNAME_AND_PASSWORD}
import com.torronix.scan.eventmodel.sbt.buildcache.{SbtBuildCacheConfiguration_1_0, SbtBuildCacheLocalConnector_1_0, SbtBuildCacheRemoteConnector_1_0}
import com.torronix.scan.eventmodel.sbt.file.{SbtFileRefRootType_1, SbtFileRef_1_0}
import com.torronix.scan.plugin.internal.connection.usage.UserCount.UserCountKind
import sbt.fileToRichFile
import sbt.util.InterfaceUtil.toOption
import sbt.util.Logger

import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.concurrent.{Await, Promise, TimeoutException}
import scala.jdk.CollectionConverters._
import scala.util.Success

object BuildCacheFactory {

  /**
   * Read once, when the object is first initialised, from the system property behind
   * edgeSelectionTimeout and converted to milliseconds; defaults to 10 seconds when the property
   * is absent.
   */
  private val edgeDiscoveryTimeout: FiniteDuration = edgeSelectionTimeout.lookup(sys.props).map(timeout => Duration(timeout.toMillis(), MILLISECONDS))
    .getOrElse(Duration(10L, TimeUnit.SECONDS))

  def logConfiguration(config: BuildCacheConfiguration, logger: BuildLogger): Unit = {
    // When neither cache is active, a single line is logged instead of the per-cache summary.
    if (!config.local.active && !config.remote.active) {
      logger.log("Build caches are not configured or enabled")
    } else {
      val builder: StringBuilder = new StringBuilder
      builder ++= "Using the build cache with the following configuration:\n"
      builder ++= "  Local build cache: "

      // Any Unavailable status prints "disabled" followed by its own message, so the reason a
      // cache is off appears under its heading.
      config.local.getStatus match {
        case Available =>
          builder ++= "enabled\n"
          builder ++= s"      storeEnabled: ${config.local.storeEnabled}\n"
          builder ++= s"      directory: ${config.local.directory}\n"
          builder ++= "      cleanup: "
          val c = config.local.cleanupConfiguration
          // Retention and interval lines appear only when cleanup is enabled.
          if (c.enabled) {
            builder ++= "enabled\n"
            builder ++= s"          retention: ${com.torronix.scan.plugin.internal.time.DurationFormatter.format(c.retentionPeriod)}\n"
            builder ++= s"          interval: ${com.torronix.scan.plugin.internal.time.DurationFormatter.format(c.cleanupInterval)}\n"
          } else {
            builder ++= "disabled\n"
          }
        case i: Unavailable =>
          builder ++= "disabled\n"
          builder ++= s"      ${i.getMessage}\n"
      }

      builder ++= "  Remote build cache: "
      config.remote.getStatus match {
        case Available =>
          builder ++= "enabled\n"
          // The Available status from createRemoteCache is chosen only when discovered or
          // configured details exist, or when the Develocity address is non-empty. In both cases
          // details ends up defined, so these .get calls hold for configurations built there.
          builder ++= s"      url: ${config.remote.details.get.requestAddress.uri}\n"
          builder ++= s"      location: ${config.remote.details.get.location.getOrElse("unknown")}\n"
          builder ++= s"      authentication: ${describeAuthentication(config.remote)}\n"
          builder ++= s"      storeEnabled: ${config.remote.storeEnabled}\n"
          builder ++= s"      allowUntrustedServer: ${config.remote.allowUntrustedServer}\n"
          builder ++= s"      allowInsecureProtocol: ${config.remote.allowInsecureProtocol}\n"
          builder ++= s"      useExpectContinue: ${config.remote.useExpectContinue}\n"
        case i: Unavailable =>
          builder ++= "disabled\n"
          builder ++= s"      ${i.getMessage}\n"
      }

      logger.log(builder.mkString)
    }
  }

  /**
   * Any context other than SbtPluginContext is rejected with IllegalStateException, because both
   * caches need its configuration and directories.
   */
  def createConfiguration(ctx: PluginContext, logger: Logger): BuildCacheConfiguration = ctx match {
    case c: SbtPluginContext => BuildCacheConfiguration(
      createLocalCache(c),
      createRemoteCache(c, logger)
    )
    case _ => throw new IllegalStateException("The BuildCache cannot be configured without a valid context.")
  }

  def toBuildCacheConfiguration(configuration: BuildCacheConfiguration, fileRefFactory: FileRefResolver): SbtBuildCacheConfiguration_1_0 = {
    new SbtBuildCacheConfiguration_1_0(
      toLocalConnector(configuration.local, fileRefFactory),
      toRemoteConnector(configuration.remote)
    )
  }

  /**
   * Produces the text for the "authentication" log line; when both credential kinds are set, it
   * says that username and password take precedence.
   */
  private def describeAuthentication(remote: RemoteBuildCacheConfiguration) = {
    val accessKeyAuthentication = remote.accessKey.isDefined
    val usernameAndPasswordAuthentication = remote.usernameAndPassword.isDefined
    val builder = new StringBuilder
    if (accessKeyAuthentication) {
      builder ++= "access key"
      if (usernameAndPasswordAuthentication) {
        builder ++= ", and username and password. Username and password takes precedence."
      }
    } else if (usernameAndPasswordAuthentication) {
      builder ++= "username and password"
    } else {
      builder ++= "none"
    }
    builder.mkString
  }

  private def createLocalCache(ctx: SbtPluginContext) = {
    val cache: LocalBuildCache = ctx.getConfiguration.buildCache.local
    // Without a configured directory, the default is "build-cache" under the plugin storage
    // directory. getCanonicalFile resolves the path against the working directory and removes "."
    // and ".." segments.
    val canonicalFile = cache.directory.getOrElse(storageDirectory(ctx) / "build-cache").getCanonicalFile
    LocalBuildCacheConfiguration(
      localCacheType(cache),
      cache.storeEnabled,
      canonicalFile,
      createCleanupConfiguration(cache.cleanup)
    )
  }

  private def localCacheType(local: LocalBuildCache) = if (local.enabled) Available else LocalCacheDisabled

  /**
   * Note the argument order: the interval comes before the retention, matching
   * LocalBuildCacheCleanupConfiguration.
   */
  private def createCleanupConfiguration(cleanup: LocalBuildCacheCleanup) = LocalBuildCacheCleanupConfiguration(
    cleanup.enabled,
    cleanup.interval,
    cleanup.retention
  )

  private def createRemoteCache(ctx: SbtPluginContext, logger: Logger): RemoteBuildCacheConfiguration = {
    val configuration = ctx.getConfiguration
    val cache = configuration.buildCache.remote
    // Connection settings are scoped to build cache usage; the resulting address may be empty when
    // no Develocity server is configured.
    val agentMetrics: AgentMetrics = ConnectionSettingsFactory.createConnectionSettings(configuration, ConnectionSettingsFactory.defaultUserAgent)
      .forUsage(UserCountKind.BUILD_CACHE)
    val develocityAddress: ServerAddress = agentMetrics.address
    // An access key is resolved only when a server address exists; the configured key is passed as
    // null when absent, letting the agent session resolve one on its own.
    val deprecatedAccessKey =
      if (develocityAddress.isEmpty()) None
      else toOption(ctx.getAgentSession.resolveAccessKey(develocityAddress.url(), configuration.server.accessKey.orNull))
    // Edge discovery runs only when it is switched on, a server URL is set, and an access key was
    // resolved.
    val edgeDiscovery: Boolean = ctx.getConfiguration.server.edgeDiscovery && ctx.getConfiguration.server.url.isDefined && deprecatedAccessKey.isDefined
    // A configured cache URL is rebuilt without user info and given a trailing slash; for example,
    // a URL with user info, port 8443 and path "/c" becomes the same scheme, host and port with
    // path "/c/".
    val deprecatedCacheUrlLegacyDetails: Option[RemoteBuildCacheDetails] =
      cache.server.url
        .map(_.toURI)
        .map(toHostPortUri)
        .map(withTrailingSlash)
        .map(uri => RemoteBuildCacheDetails(RequestAddress.fromUri(uri), None))
    val buildCacheDetails: Option[RemoteBuildCacheDetails] =
      if (edgeDiscovery) {
        // The promise is completed by the check-in callback, and Await.ready waits for it up to
        // edgeDiscoveryTimeout; a resulting TimeoutException is handled by the catch below.
        val promise = Promise[Unit]()
        val checkInClient = new CheckInClient(ctx.getAgentSession, (_: CheckInResponse) => promise.complete(Success(())), new XsbtiLoggerAdapter(logger))
        try {
          TaskRunner.run("develocityCheckIn", () => {
            checkInClient.checkIn(new CheckInRequest(agentMetrics))
            Await.ready(promise.future, edgeDiscoveryTimeout)
          })
          val response = checkInClient.result
          // Right when an edge server was returned; otherwise Left with the response error, which
          // may be None, in which case nothing is logged but the fallback still applies.
          val either = Either.cond(response.edgeServer != null, response.edgeServer, Option(response.error))
          // The check-in outcome is published on the message bus, whether it succeeded or failed,
          // before it is used here.
          ctx.getMessageBus.publish(DevelocityCheckInFinished(either))
          either match {
            case Right(server) =>
              if (ctx.getConfiguration.buildCache.remote.server.url.isDefined) {
                // manually configured server url takes precedence over what edge discovery gives us.
                logger.warn("A build cache server address was configured overriding the result of Edge discovery.")
                deprecatedCacheUrlLegacyDetails
              } else {
                // The edge server's URL is resolved against "/cache/" to form the cache endpoint,
                // and its location is kept for logging and reporting.
                val cacheAddress = ServerAddress.fromString(server.url.toString).resolve("/cache/")
                Some(RemoteBuildCacheDetails(cacheAddress, Option(server.location)))
              }
            case Left(errors) =>
              errors.foreach(ex => logWarning(logger, ex))
              deprecatedCacheUrlLegacyDetails
          }
        } catch {
          // A timeout or check-in failure only produces a warning; the build continues with the
          // configured cache URL, if any.
          case _: TimeoutException =>
            logger.warn(s"Develocity Edge Discovery timed out after $edgeDiscoveryTimeout.")
            deprecatedCacheUrlLegacyDetails
          case te: CheckInException =>
            logger.warn(te.getMessage)
            deprecatedCacheUrlLegacyDetails
        }
      } else {
        deprecatedCacheUrlLegacyDetails
      }

    // This is lazy because orElse evaluates it only when neither discovery nor a configured URL
    // gave details; it then points at the Develocity server's "/cache/" path.
    lazy val defaultCacheUrlLegacyDetails: Option[RemoteBuildCacheDetails] = {
      if (develocityAddress.isEmpty()) None
      else Some(RemoteBuildCacheDetails(develocityAddress.resolve("/cache/"), None))
    }

    // The status is derived before the default fallback is applied, but it still counts a
    // non-empty Develocity address as available, which matches the fallback below.
    RemoteBuildCacheConfiguration(
      remoteCacheType(cache, buildCacheDetails.map(_.requestAddress.uri), develocityAddress),
      cache.storeEnabled,
      buildCacheDetails.orElse(defaultCacheUrlLegacyDetails),
      PropertyCollector.listSystemProperties(isUnauthenticated).asScala.toList,
      cache.server.usernameAndPassword,
      deprecatedAccessKey,
      cache.server.allowUntrusted,
      cache.server.allowInsecureProtocol,
      cache.server.useExpectContinue,
      ctx.getUserAgent,
      configuration.projectId
    )
  }

  /**
   * Only scheme, host, port, path, query and fragment are kept, so user info in the configured URL
   * is dropped; a URISyntaxException is rethrown as IllegalArgumentException.
   */
  private def toHostPortUri(url: URI): URI = {
    try {
      new URI(url.getScheme, null, url.getHost, url.getPort, url.getPath, url.getQuery, url.getFragment)
    } catch {
      case e: URISyntaxException =>
        throw new IllegalArgumentException("Error constructing URL for http build cache.", e)
    }
  }

  private def withTrailingSlash(url: URI): URI = {
    // For example, ".../cache" becomes ".../cache/", while ".../cache/" is returned unchanged.
    if (url.toString.endsWith("/")) url
    else URI.create(url + "/")
  }

  private def remoteCacheType(
    remote: RemoteBuildCache,
    maybeBuildCacheUrl: Option[URI],
    develocityAddress: ServerAddress
  ): Status = {
    // Three outcomes: disabled by the user, enabled with a usable address (Available), or enabled
    // with no address at all (ServerRequired).
    if (remote.enabled) {
      if (maybeBuildCacheUrl.isDefined || !develocityAddress.isEmpty()) Available
      else ServerRequired
    } else {
      RemoteCacheDisabled
    }
  }

  private def toLocalConnector(configuration: LocalBuildCacheConfiguration, fileRefFactory: FileRefResolver): SbtBuildCacheLocalConnector_1_0 = {
    // An inactive local cache is reported with the user-disabled reason, and all of its other
    // fields are null.
    if (!configuration.active)
      new SbtBuildCacheLocalConnector_1_0(
        BUILD_CACHE_DISABLED_BY_USER,
        "Local build cache disabled by user",
        null,
        null,
        null,
        null,
        null
      )
    else {
      val directory = configuration.directory
      val fileRef: SbtFileRef_1_0 =
        // Absolute directories are resolved through the file ref factory; anything else is
        // recorded relative to the build base directory.
        if (directory.isAbsolute)
          fileRefFactory
            .create(configuration.directory).value
        else new SbtFileRef_1_0(SbtFileRefRootType_1.BASEDIR, directory.toString)
      // Cleanup interval and retention are reported as strings only when cleanup is enabled, and
      // as null otherwise.
      val cleanupInterval = if (configuration.cleanupConfiguration.enabled) configuration.cleanupConfiguration.cleanupInterval.toString else null
      val retentionPeriod = if (configuration.cleanupConfiguration.enabled) configuration.cleanupConfiguration.retentionPeriod.toString else null

      new SbtBuildCacheLocalConnector_1_0(
        null,
        null,
        configuration.storeEnabled,
        fileRef,
        configuration.cleanupConfiguration.enabled,
        cleanupInterval,
        retentionPeriod
      )
    }
  }

  private def toRemoteConnector(configuration: RemoteBuildCacheConfiguration): SbtBuildCacheRemoteConnector_1_0 = {
    if (!configuration.active)
      new SbtBuildCacheRemoteConnector_1_0(
        BUILD_CACHE_DISABLED_BY_USER,
        "Remote build cache disabled by user",
        null,
        null,
        null,
        null,
        null,
        null,
        null
      )
    else {
      // Left credentials map to username and password, and Right credentials map to an access key.
      val authType = configuration.credentials match {
        case None => NONE
        case Some(Left(_)) => USERNAME_AND_PASSWORD
        case Some(Right(_)) => ACCESS_KEY
      }

      // The final argument records only whether a location was known, not the location itself.
      new SbtBuildCacheRemoteConnector_1_0(
        null,
        null,
        configuration.storeEnabled,
        configuration.details.map(_.requestAddress.url()).orNull,
        authType,
        configuration.allowUntrustedServer,
        configuration.allowInsecureProtocol,
        configuration.useExpectContinue,
        configuration.details.flatMap(_.location).isDefined
      )
    }
  }

  /** The plugin's storage directory: the build cache directory defaults to "build-cache" in it. */
  private def storageDirectory(ctx: SbtPluginContext) = ctx.getPathConfig match {
    // Only SbtDirectories carries a storage directory; any other path configuration is rejected.
    case directories: SbtDirectories => directories.storageDir.toFile
    case _ => throw new IllegalStateException("The BuildCache cannot be configured without a valid context.")
  }

  private def logWarning(logger: Logger, ex: Throwable): Unit = {
    logger.warn(ex.getMessage)
  }

  /**
   * Passed to PropertyCollector, which decides which system properties to list, here keyed on the
   * proxy not being authenticated.
   */
  private def isUnauthenticated(proxy: HttpProxySettings): Boolean = {
    !proxy.isAuthenticated
  }

}
