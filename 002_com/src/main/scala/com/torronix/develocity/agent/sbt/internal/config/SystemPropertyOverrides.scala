/*
 * Overlays system-property values onto a DevelocityConfiguration and returns a new configuration
 * assembled through nested with-copies. Scalar settings use DevelocitySettings keys: lookup yields
 * an Option that falls back to the existing value via orElse, and getOrDefault takes the existing
 * value as its default. Keys with the tag, link or value prefixes add build scan entries on top of
 * the configured ones. systemProperties supplies the live JVM properties as the usual input map.
 */
package com.torronix.develocity.agent.sbt.internal.config

import java.net.URI
import com.torronix.develocity.agent.sbt.DevelocityPlugin
import com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
import DevelocitySettings._

object SystemPropertyOverrides {

  def applySystemProperties(config: DevelocityConfiguration, sysProps: scala.collection.Map[String, String]): DevelocityConfiguration = {
    def filterByPrefix(prefix: String) = sysProps.filter(hasPrefix(prefix))

    // Only the key matters here: a key of tagPrefix followed by "ci" yields the tag "ci", and the
    // property value is ignored.
    val buildScanTags = filterByPrefix(tagPrefix)
      .map { case (k, _) => k.substring(tagPrefix.length) }

    // The key suffix names the link and the value is parsed as a URI, then turned into a URL; a
    // malformed or relative value makes URI.create or toURL throw, failing the whole call.
    val buildScanLinks = filterByPrefix(linkPrefix)
      .map { case (k, v) => (k.substring(linkPrefix.length), URI.create(v).toURL) }

    // The key suffix names the custom value and the property value is kept as the text.
    val buildScanValues = filterByPrefix(valuePrefix)
      .map { case (k, v) => (k.substring(valuePrefix.length), v) }

    // Property-derived tags, links and values are combined with the configured ones using ++,
    // never replacing the configured collections wholesale.
    config
      .withStorageDirectory(storageDirectory lookup sysProps orElse config.storageDirectory)
      .withBuildScan(config.buildScan
        .withBackgroundUpload(uploadInBackground getOrDefault(sysProps, config.buildScan.backgroundUpload))
        .withTags(config.buildScan.tags ++ buildScanTags)
        .withLinks(config.buildScan.links ++ buildScanLinks)
        .withValues(config.buildScan.values ++ buildScanValues)
        .withCapture(config.buildScan.capture
          .withBuildLogging(captureBuildLogging getOrDefault(sysProps, config.buildScan.capture.buildLogging))
          .withResourceUsage(captureResourceUsage getOrDefault(sysProps, config.buildScan.capture.resourceUsage))
        )
      )
      .withProjectId(projectId getOrDefault(sysProps, config.projectId))
      .withBuildCache(config.buildCache
        .withRequireClean(requireClean getOrDefault(sysProps, config.buildCache.requireClean))
        .withLocal(config.buildCache.local
          .withEnabled(localEnabled getOrDefault(sysProps, config.buildCache.local.enabled))
          .withStoreEnabled(localStoreEnabled getOrDefault(sysProps, config.buildCache.local.storeEnabled))
          .withDirectory(localDirectory lookup sysProps orElse config.buildCache.local.directory)
          .withCleanup(config.buildCache.local.cleanup
            .withEnabled(localCleanupEnabled getOrDefault(sysProps, config.buildCache.local.cleanup.enabled))
            .withInterval(localCleanupInterval getOrDefault(sysProps, config.buildCache.local.cleanup.interval))
            .withRetention(localCleanupRetention getOrDefault(sysProps, config.buildCache.local.cleanup.retention))
          )
        )
        .withRemote(config.buildCache.remote
          .withEnabled(remoteEnabled getOrDefault(sysProps, config.buildCache.remote.enabled))
          .withStoreEnabled(remoteStoreEnabled getOrDefault(sysProps, config.buildCache.remote.storeEnabled))
          .withServer(config.buildCache.remote.server
            .withUrl(remoteUrl lookup sysProps orElse config.buildCache.remote.server.url)
            .withAllowInsecureProtocol(remoteAllowInsecureProtocol getOrDefault(sysProps, config.buildCache.remote.server.allowInsecureProtocol))
            .withAllowUntrusted(remoteAllowUntrustedServer getOrDefault(sysProps, config.buildCache.remote.server.allowUntrusted))
            .withUseExpectContinue(remoteUseExpectContinue getOrDefault(sysProps, config.buildCache.remote.server.useExpectContinue))
            .withUsernameAndPassword({
              // Credentials are overridden field by field, so a username property can pair with a
              // configured password and vice versa.
              val credentials = config.buildCache.remote.server.usernameAndPassword
              val username = remoteUsername lookup sysProps orElse credentials.map(_.username)
              val password = remotePassword lookup sysProps orElse credentials.map(_.password)
              (username, password) match {
                case (Some(u), Some(p)) => Some(DevelocityPlugin.autoImport.UsernameAndPassword(u, p))
                case _ => None
              }
            })
          )
        )
      )
  }

  /**
   * Exposes sys.props as a Scala map, so each call reflects the current JVM properties.
   */
  def systemProperties: scala.collection.Map[String, String] = sys.props

  /**
   * Curried so that filterByPrefix can pass hasPrefix(prefix) as the entry predicate; only the key
   * is examined.
   */
  private def hasPrefix(prefix: String)(entry: (String, String)): Boolean = entry match {
    case (key, _) => key.startsWith(prefix)
  }
}
