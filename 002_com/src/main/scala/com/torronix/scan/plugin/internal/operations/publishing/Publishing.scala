package com.torronix.scan.plugin.internal.operations.publishing

import java.util.{List => JList}

object Publishing {
  /** What the publish decision is based on: the build's failures and whether the server request is authenticated. */
  final class Settings(results: JList[Throwable], isAuthenticated: Boolean) {
    def buildResults(): JList[Throwable] = results
    def authenticated(): Boolean = isAuthenticated
  }

  object Settings {
    def apply(results: JList[Throwable], authenticated: Boolean): Settings = new Settings(results, authenticated)
  }
}
