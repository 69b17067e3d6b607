/*
 * The load operation; toString gives the lowercase name shown in failure messages.
 */
package com.torronix.develocity.agent.sbt.internal.cache

case object Load extends BuildCacheOperation {
  override def toString = "load"
}
