package com.torronix.develocity

/** A failure of the plugin that is reported to the user with its message. */
class DevelocityException(message: String, cause: Throwable = null) extends RuntimeException(message, cause)
