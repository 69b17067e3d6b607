package com.torronix.develocity.agent.sbt.internal.cache

/** The build cache operation a failure happened in; its name appears in failure messages. */
trait BuildCacheOperation

case object Store extends BuildCacheOperation {
  override def toString = "store"
}
