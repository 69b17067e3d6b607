/*
 * Builds the remote build cache settings for a build from its Develocity configuration. It first
 * gets the build cache address from the shared connection settings. An explicitly configured cache
 * URL is normalised. An access key is looked up only when that address exists. When no explicit
 * URL is given, the Develocity address with a /cache/ path is used. Cacheability, store flag,
 * proxies, credentials and server options all go into one RemoteBuildCacheConfiguration.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache.remote

import java.net.URI

import com.torronix.develocity.agent.sbt.api.configuration.RemoteBuildCache
import com.torronix.develocity.agent.sbt.internal.BuildContext
import com.torronix.develocity.agent.sbt.internal.buildcache.model.{Cacheability, Disabled, Enabled, Unconfigured}
import com.torronix.develocity.agent.sbt.internal.settings.{ConnectionSettingsFactory, ProxySettings}
import com.torronix.scan.agent.core.connection.BuildCacheAddress
import com.torronix.scan.plugin.internal.network.connection.ConnectionSettings.Service
import sbt.util.InterfaceUtil

object BuildCacheConfigurationFactory extends Serializable {

  def create(ctx: BuildContext): RemoteBuildCacheConfiguration = {
    val configuration = ctx.configuration
    val cache = configuration.buildCache.remote

    val buildCacheAddress = ConnectionSettingsFactory.createConnectionSettings(configuration)
      .forService(Service.BUILD_CACHE)
      .address

    val maybeBuildCacheUrl = cache.server.url.map(_.toURI).map(stripUserInfo).map(ensureTrailingSlash)

    // The resolver gets the address host and the configured key, or null when none is set; its
    // Java optional result becomes a Scala Option.
    val maybeAccessKey = if (!buildCacheAddress.isEmpty) InterfaceUtil.toOption(ctx.accessKeyResolver.resolve(buildCacheAddress.host, configuration.server.accessKey.orNull)) else None

    // Without an explicit URL, the address is resolved against "/cache/", so the cache path always
    // sits at /cache/ on that host.
    RemoteBuildCacheConfiguration(
      resolveCacheability(cache, maybeBuildCacheUrl, buildCacheAddress),
      cache.storeEnabled,
      maybeBuildCacheUrl.orElse(if (!buildCacheAddress.isEmpty) Some(buildCacheAddress.withPath().uri.resolve("/cache/")) else None),
      ProxySettings.proxies(!_.isDisabled),
      cache.server.usernameAndPassword,
      maybeAccessKey,
      cache.server.allowUntrusted,
      cache.server.allowInsecureProtocol,
      cache.server.useExpectContinue,
      ctx.userAgent,
      configuration.projectId
    )
  }

  private def resolveCacheability(remote: RemoteBuildCache,
                                  maybeBuildCacheUrl: Option[URI],
                                  develocityAddress: BuildCacheAddress): Cacheability = {
    // Enabled needs either a URL or an address; turning it off always wins over configuration.
    if (remote.enabled) {
      if (maybeBuildCacheUrl.isDefined || !develocityAddress.isEmpty)
        Enabled
      else
        Unconfigured
    } else {
      Disabled
    }
  }

  /**
   * Rebuilds the URI with null user info; a syntax error surfaces as IllegalArgumentException.
   */
  private def stripUserInfo(url: URI) = try {
    new URI(url.getScheme, null, url.getHost, url.getPort, url.getPath, url.getQuery, url.getFragment)
  } catch {
    case e: java.net.URISyntaxException =>
      throw new IllegalArgumentException("Error constructing URL for http build cache.", e)
  }

  private def ensureTrailingSlash(url: URI) = {
    // Compares the string form, so a URI ending in "/" is returned unchanged.
    if (url.toString.endsWith("/")) url else URI.create(url + "/")
  }
}
