package com.torronix.scan.plugin.internal.connection.usage

object UserCount {

  /** What a server is used for. */
  sealed trait UserCountKind

  object UserCountKind {
    case object BUILD_CACHE extends UserCountKind
    case object USER_COUNT extends UserCountKind
  }
}
