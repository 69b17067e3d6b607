/*
 * Lets code write octal"755" and get the Int 493; digits outside 0–7 throw NumberFormatException.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

object OctalLiterals {

  implicit class OctalStringParser(val sc: StringContext) extends AnyVal {
    def octal(args: Any*): Int = java.lang.Integer.parseInt(sc.s(args: _*), 8)
  }

}
