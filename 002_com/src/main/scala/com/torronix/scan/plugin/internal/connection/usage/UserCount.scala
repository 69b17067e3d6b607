package com.torronix.scan.plugin.internal.connection.usage

object UserCount {

  /** What a server is used for; sent to the server with the requests of that use. */
  sealed abstract class UserCountKind(val id: String)

  object UserCountKind {
    case object BUILD_CACHE extends UserCountKind("build-cache")
    case object BUILD_SCAN extends UserCountKind("build-scan")
  }
}
