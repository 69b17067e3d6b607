/*
 * Defines Setting, a typed reader over a string map, and the factory that builds one from a key
 * and a conversion function. A lookup reads the primary key and, for fallback settings, then the
 * deprecated key. Building a fallback setting also records the key pair in
 * DevelocitySettings.defaults.
 */
package com.torronix.develocity.agent.sbt.internal.config

import java.io.File
import java.net.{URI, URL}
import java.time.Duration

import com.torronix.develocity.agent.sbt.internal.config.DevelocitySettings.defaults

private[config] object SettingTypes {

  sealed trait Setting[T] {
    def lookup(source: collection.Map[String, String]): Option[T]

    /**
     * default is by-name, so it is evaluated only when lookup returns None.
     */
    def getOrDefault(source: collection.Map[String, String], default: => T): T =
      lookup(source).getOrElse(default)
  }

  private[config] object SettingFactory {
    def booleanSetting(key: String): Setting[Boolean] =
      setting(key, isTrue)

    def booleanSettingWithFallback(key: String, deprecatedKey: String): Setting[Boolean] =
      settingWithFallback(key, deprecatedKey, isTrue)

    def durationSetting(key: String): Setting[Duration] =
      setting(key, Duration.parse)

    def fileSetting(key: String): Setting[File] =
      setting(key, new File(_))

    def urlSetting(key: String): Setting[URL] =
      setting(key, URI.create(_).toURL)

    def intSetting(key: String): Setting[Int] =
      setting(key, _.toInt)

    def setting[T](key: String, valueFn: String => T): Setting[T] =
      new KeySetting(key, valueFn)

    def settingWithFallback[T](key: String, deprecatedKey: String, valueFn: String => T): Setting[T] = {
      // Runs once per call, at construction; a repeated deprecatedKey overwrites the earlier pair.
      defaults += deprecatedKey -> key
      new FallbackSetting(key, deprecatedKey, valueFn)
    }

    // An empty value counts as true, so a bare flag enables the setting
    private def isTrue(value: String) = value == "" || value.equalsIgnoreCase("true")

    private class KeySetting[T](key: String, valueFn: String => T) extends Setting[T] {
      def lookup(source: collection.Map[String, String]): Option[T] = source.get(key).map(valueFn)
    }

    private class FallbackSetting[T](key: String, deprecatedKey: String, valueFn: String => T) extends Setting[T] {
      private val primary: KeySetting[T] = new KeySetting(key, valueFn)
      private val fallback: KeySetting[T] = new KeySetting(deprecatedKey, valueFn)

      /**
       * A present primary key wins even if its value is false; the deprecated key is read only
       * when the primary is absent.
       */
      def lookup(source: collection.Map[String, String]): Option[T] = primary.lookup(source).orElse(fallback.lookup(source))
    }
  }

}
