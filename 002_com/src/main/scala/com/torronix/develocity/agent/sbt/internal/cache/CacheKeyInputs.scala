package com.torronix.develocity.agent.sbt.internal.cache

import sbt.Def.Initialize

trait CacheKeyInputs {

  def getComponents: Seq[String]

  /**
   * The result type is unchecked here, so callers must know what the task yields.
   */
  def getKeyTask: Initialize[_]

}
