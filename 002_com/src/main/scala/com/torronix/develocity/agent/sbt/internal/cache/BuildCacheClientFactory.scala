/*
 * Turns remote build cache settings into an optional RemoteBuildCacheService backed by a
 * configured HTTP cache client. The client header and the stack-trace flag are computed once, when
 * the object is first used, and are shared by every call to create. Each call that passes the
 * filter builds a fresh client.
 */
package com.torronix.develocity.agent.sbt.internal.cache

import com.torronix.develocity.agent.sbt.internal.cache.BuilderExtensions.RichClientBuilder
import com.torronix.develocity.agent.sbt.internal.buildcache.cache2.RemoteBuildCacheConfiguration
import com.torronix.develocity.agent.sbt.internal.config.DevelocitySettings
import com.torronix.develocity.agent.sbt.internal.logging.StackTraces
import com.torronix.enterprise.agent.buildcache.client.{RemoteClientBuilder, RemoteOperationDetails}
import com.torronix.scan.agent.common.http.HttpHeader
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion
import org.gradle.caching.BuildCacheException
import org.gradle.internal.operations.BuildOperationListener
import org.gradle.internal.time.Clock

object BuildCacheClientFactory {

  private val clientDescriptor =
    HttpHeader.of("X-Gradle-Client-Descriptor", s"Develocity sbt Plugin/${CurrentBuildAgentVersion.get().majorAndMinor()}")

  /**
   * Read from system properties once, defaulting to false; changing the property later does not
   * affect this object.
   */
  private val debugEnabled = DevelocitySettings.remotePrintStackTrace.getOrDefault(sys.props, false)

  def create(
    clock: Clock,
    listener: BuildOperationListener,
    remote: RemoteBuildCacheConfiguration,
    logger: BuildLogger
  ): Option[RemoteBuildCacheService] =
    // Yields None when no details exist or the remote is inactive, even if details are present.
    remote.details.filter(_ => remote.active).map { details =>
      val client = new RemoteClientBuilder()
        .header(clientDescriptor)
        .serverUri(details.requestAddress.uri)
        .allowUntrustedServer(remote.allowUntrustedServer)
        .allowInsecureProtocol(remote.allowInsecureProtocol)
        .useExpectContinue(remote.useExpectContinue)
        .errorFactory((msg: String, cause: Throwable) => {
          // The stack trace is appended only when debugging is on and a cause is present;
          // otherwise just the message is logged.
          if (debugEnabled && cause != null) {
            logger.log(s"$msg: ${StackTraces.stackTraceOf(cause)}")
          } else {
            logger.log(msg)
          }
          new BuildCacheException(msg, cause)
        })
        .withAuthenticator(Authenticator.fromCredentials(remote.credentials))
        .timeout(remote.timeout)
        .withProjectId(remote.projectId)
        .retries(remote.retries)
        .operationDetails(() => new RemoteOperationDetails(
          details.requestAddress,
          details.location.orNull
        ))

      new RemoteBuildCacheService(clock, listener, client.build())
    }
}
