/*
 * Holds the resolved remote cache settings as one immutable value typed as
 * BuildCacheConfiguration, and derives the single credential to send from the two optional
 * credential fields.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache.remote

import java.net.URI

import com.torronix.develocity.agent.sbt.api.configuration.{ProjectId, RemoteBuildCache}
import com.torronix.develocity.agent.sbt.internal.buildcache.model.{BuildCacheConfiguration, Cacheability}
import com.torronix.scan.agent.core.connection.proxy.ProxyConfiguration

/**
 * url is None only when neither an explicit URL nor a server address was available.
 */
case class RemoteBuildCacheConfiguration(cacheability: Cacheability,
                                         storeEnabled: Boolean,
                                         url: Option[URI],
                                         proxies: java.util.List[ProxyConfiguration],
                                         usernameAndPassword: Option[RemoteBuildCache.UsernameAndPassword],
                                         accessKey: Option[String],
                                         allowUntrustedServer: Boolean,
                                         allowInsecureProtocol: Boolean,
                                         useExpectContinue: Boolean,
                                         userAgent: String,
                                         projectId: ProjectId
                                         ) extends BuildCacheConfiguration {

  // Username and password take precedence over the access key.
  val credentials: Option[Either[RemoteBuildCache.UsernameAndPassword, String]] =
    // Both set gives Left(usernameAndPassword), only a key gives Right(key), and neither gives
    // None.
    usernameAndPassword.map(Left(_)).orElse(accessKey.map(Right(_)))

}
