package com.torronix.console.text

/** Receives console text as it is written, escape sequences included. */
trait TextListener {
  def text(text: String): Unit
}
