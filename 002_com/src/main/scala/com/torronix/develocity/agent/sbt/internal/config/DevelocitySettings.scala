/*
 * Declares the build's typed configuration keys as Setting values, each reading one string entry
 * from a key-value source and converting it, plus a few raw key names and key prefixes. Building
 * the fallback settings fills defaults with deprecated-to-current key pairs while the object
 * initializes. mappedEntries then reports which deprecated keys in a source lack their
 * replacement.
 */
package com.torronix.develocity.agent.sbt.internal.config

import java.io.File
import java.net.{URI, URL}
import java.time.Duration
import java.util.Locale

import com.torronix.develocity.agent.sbt.api.configuration.ProjectId
import com.torronix.develocity.agent.sbt.internal.config.SettingTypes._
import com.torronix.develocity.agent.sbt.internal.config.SettingTypes.SettingFactory._
import sbt.util.Level
import sbt.util.Level.Value

import scala.collection.mutable

/**
 * defaults must stay declared above every fallback setting: vals initialize in order, and
 * settingWithFallback adds to it, so a later declaration would still be null at that point.
 */
object DevelocitySettings {
  // Deprecated keys mapped to the keys that replace them
  val defaults: mutable.Map[String, String] = mutable.Map.empty

  /**
   * The key prefixes are plain strings, not Setting values, so nothing in this object looks them
   * up.
   */
  val tagPrefix = "scan.tag."

  val linkPrefix = "scan.link."

  val valuePrefix = "scan.value."

  val scanSetting: Setting[Boolean] = booleanSetting("scan")

  val storageDirectory: Setting[File] = fileSetting("develocity.storage.directory")

  /**
   * If only the deprecated key is set, e.g. gradle.scan.uploadInBackground=false, lookup yields
   * Some(false); the current key wins when both are present.
   */
  val uploadInBackground: Setting[Boolean] = booleanSettingWithFallback("develocity.scan.uploadInBackground", "gradle.scan.uploadInBackground")

  val metaBuild: Setting[Boolean] = booleanSettingWithFallback("develocity.scan.metaBuild", "gradle.scan.metaBuild")

  val captureBuildLogging: Setting[Boolean] = booleanSettingWithFallback("develocity.scan.captureBuildLogging", "gradle.scan.captureBuildLogging")

  val captureResourceUsage: Setting[Boolean] = booleanSetting("develocity.scan.captureResourceUsage")

  val captureScanWithoutTasks: Setting[Boolean] = booleanSettingWithFallback("develocity.internal.scan.captureScanWithoutTasks", "gradle.internal.scan.captureScanWithoutTasks")

  /**
   * Whether the terms of use of the public build scan server are accepted: absent leaves the
   * answer to the build's configuration or a prompt.
   */
  val publishAgreement: Setting[Boolean] = booleanSetting("develocity.scan.termsOfUse.agree")

  /** The address of the public build scan server; set, it points elsewhere, e.g. at a local stand-in. */
  val publicServer: Setting[URI] = setting("develocity.scan.publicServer", URI.create)

  /**
   * Only "info", in any case, gives Level.Info; every other value, including an empty one, gives
   * Level.Debug.
   */
  val defaultLogLevel: Setting[Value] = settingWithFallback(
    "develocity.internal.cache.defaultLogLevel",
    "gradle.internal.buildCache.defaultLogLevel",
    s => if ("info" == s.toLowerCase(Locale.ROOT)) Level.Info else Level.Debug
  )

  val cacheVerbose: Setting[Boolean] = booleanSetting("develocity.internal.cache.verbose")

  val remotePrintStackTrace: Setting[Boolean] = booleanSetting("develocity.internal.cache.remote.printStackTrace")

  val monitorExecution: Setting[Boolean] = booleanSetting("develocity.internal.debug.monitorExecution")

  val requireClean: Setting[Boolean] = booleanSetting("develocity.cache.requireClean")

  val localEnabled: Setting[Boolean] = booleanSetting("develocity.cache.local.enabled")

  val localStoreEnabled: Setting[Boolean] = booleanSetting("develocity.cache.local.storeEnabled")

  val localDirectory: Setting[File] = fileSetting("develocity.cache.local.directory")

  val localCleanupEnabled: Setting[Boolean] = booleanSetting("develocity.cache.local.cleanup.enabled")

  /**
   * Duration.parse expects ISO-8601 text such as PT24H; other text throws when lookup runs, not
   * here.
   */
  val localCleanupInterval: Setting[Duration] = durationSetting("develocity.cache.local.cleanup.interval")

  val localCleanupRetention: Setting[Duration] = durationSetting("develocity.cache.local.cleanup.retention")

  val remoteEnabled: Setting[Boolean] = booleanSetting("develocity.cache.remote.enabled")

  val remoteStoreEnabled: Setting[Boolean] = booleanSetting("develocity.cache.remote.storeEnabled")

  val remoteAllowInsecureProtocol: Setting[Boolean] = booleanSetting("develocity.cache.remote.allowInsecureProtocol")

  val remoteUseExpectContinue: Setting[Boolean] = booleanSetting("develocity.cache.remote.useExpectContinue")

  val remoteAllowUntrustedServer: Setting[Boolean] = booleanSetting("develocity.cache.remote.allowUntrustedServer")

  /**
   * A malformed address throws from URI.create or toURL at lookup time.
   */
  val remoteUrl: Setting[URL] = urlSetting("develocity.cache.remote.url")

  /**
   * identity keeps the raw text, so an empty value yields Some("").
   */
  val remoteUsername: Setting[String] = setting("develocity.cache.remote.username", identity)

  val remotePassword: Setting[String] = setting("develocity.cache.remote.password", identity)

  /**
   * Non-numeric text throws NumberFormatException from toInt at lookup.
   */
  val daysToCapture: Setting[Int] = intSetting("develocity.userCount.daysToCapture")

  val projectId: Setting[ProjectId] = setting("develocity.projectId", ProjectId(_))

  val edgeSelectionTimeout: Setting[Duration] = durationSetting("develocity.edge.selection.timeout")

  val remoteContinueOnError: Setting[Boolean] = booleanSetting("org.gradle.unsafe.build-cache.remote-continue-on-error")

  /**
   * A key name, not a Setting, so no conversion applies to it.
   */
  val userAgent: String = "http.agent"

  /**
   * Read once from JVM system properties when the object initializes; presence alone counts,
   * whatever the value.
   */
  val dumpScan: Boolean = sys.props.contains("scan.dump")

  val ideaManaged = "idea.managed"

  // Entries for deprecated keys whose replacement key is not present in the source
  def mappedEntries(source: collection.Map[String, String]): Seq[(String, String)] = {
    // Pairs are deprecated key to replacement key, not values: with source {gradle.scan.metaBuild
    // -> true} the result is Seq(gradle.scan.metaBuild -> develocity.scan.metaBuild). If the
    // replacement is also present, or the key isn't deprecated, nothing is emitted.
    source.keys
      .filter(k => defaults.contains(k) && !source.contains(defaults(k)))
      .map(k => k -> defaults(k))
      .toSeq
  }

}
