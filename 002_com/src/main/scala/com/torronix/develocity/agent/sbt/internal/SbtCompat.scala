/*
 * Picks a setting probe after checking once, lazily, whether the class `sbt.ExecuteProgress2` can
 * be loaded at runtime.
 */
package com.torronix.develocity.agent.sbt.internal

object SbtCompat {

  /**
   * Tests whether the class sbt.ExecuteProgress2 is available.
   */
  lazy val executeProgressAvailable: Boolean = {
    try {
      Class.forName("sbt.ExecuteProgress2")
      true
    } catch {
      case _: ClassNotFoundException => false
    }
  }

  lazy val policy: SbtSettingProbe = {
    if (executeProgressAvailable) CommandProgressInitializer
    else LegacySbtSettingProbe
  }

}
