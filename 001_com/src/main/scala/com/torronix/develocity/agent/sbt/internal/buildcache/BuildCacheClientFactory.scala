/*
 * Builds the remote build cache client from the sbt Develocity configuration, or returns None when
 * the remote cache is disabled or no server address can be found. The server URI comes from an
 * explicit URL or is derived from the shared server settings. It is wrapped as a cache address,
 * and that address drives both the client build and the authenticator choice. The configured
 * client is then wrapped in a RemoteBuildCacheService.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import java.net.URI
import java.util.function.BiFunction

import com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
import com.torronix.develocity.agent.sbt.internal.SbtContext
import com.torronix.develocity.agent.sbt.internal.util.ThrowableFormatter
import com.torronix.develocity.agent.sbt.internal.support.{BuildScanContext, ObfuscationSettings}
import com.torronix.enterprise.agent.buildcache.client.{BuildCacheClientBuilder, BuildCacheClientConfigurer}
import com.torronix.scan.agent.common.server.{BuildCacheAddress, HttpHeader}
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion
import com.torronix.scan.plugin.internal.config.publishsettings.PublishSettings.BuildCacheComponentType.BUILD_CACHE
import org.gradle.caching.BuildCacheException

object BuildCacheClientFactory {

  /**
   * Sent on every request so the server can identify the client; the version part keeps only the
   * major and minor numbers.
   */
  private final val ClientDescriptor: HttpHeader = HttpHeader.of("X-Gradle-Client-Descriptor", s"Develocity sbt Plugin/${CurrentBuildAgentVersion.get.majorAndMinor}")

  /**
   * Resolved once, when the object is initialised, from the system properties, with false as the
   * default.
   */
  private final val DebugLogging = ObfuscationSettings.debugLogging().getOrElse(sys.props, false)

  // Gives the client builder the project id and authenticator extension methods
  private implicit def toExtended(builder: BuildCacheClientConfigurer): RemoteBuildCacheService.BuilderExtensions =
    new RemoteBuildCacheService.BuilderExtensions(builder)

  def create(context: SbtContext, logger: BuildLogger): Option[RemoteBuildCacheService] = {
    val configuration = context.dvConfig
    // A disabled remote cache returns None before any server address is resolved, so the
    // missing-address warning is never logged in that case.
    if (!configuration.buildCache.remote.enabled) {
      None
    } else {
      resolveServerUri(configuration, logger)
        .map(BuildCacheAddress.of)
        .map { address =>
          new BuildCacheClientBuilder()
            .header(ClientDescriptor)
            .allowInsecureProtocol(configuration.buildCache.remote.server.allowInsecureProtocol)
            .allowUntrusted(configuration.buildCache.remote.server.allowUntrusted)
            .useExpectContinue(configuration.buildCache.remote.server.useExpectContinue)
            .errorHandler(new BiFunction[String, Throwable, BuildCacheException] {
              override def apply(msg: String, cause: Throwable): BuildCacheException = {
                // The full cause is formatted only when debug logging is on and a cause exists. A
                // null cause, or debug logging off, logs just the message.
                if (DebugLogging && (cause != null)) {
                  logger.log(s"$msg: ${ThrowableFormatter.format(cause)}")
                } else {
                  logger.log(msg)
                }
                new BuildCacheException(msg, cause)
              }
            })
            .applyAuthenticator(AuthenticatorFactory.create(configuration.buildCache.remote.server.usernameAndPassword, address, context))
            .applyProjectId(configuration.projectId)
            .build(address)
        }
        .map(new RemoteBuildCacheService(_))
    }
  }

  /**
   * An explicitly configured URL always wins. Without one, the address comes from the build scan
   * settings for the build cache component, and an undefined location gives a warning and None.
   */
  private def resolveServerUri(configuration: DevelocityConfiguration, logger: BuildLogger): Option[URI] = {
    configuration.buildCache.remote.server.url
      .map(_.toURI)
      .orElse {
        val location = BuildScanContext.settingsFor(configuration, BuildScanContext.defaults)
          .forComponent(BUILD_CACHE)
          .serverLocation
        if (location.isUndefined()) {
          logger.warn("Cannot use Develocity remote build cache client without specifying Develocity server address.")
          None
        } else {
          Some(location.address().uri().resolve("/cache/"))
        }
      }
  }

}
