/*
 * Wraps an id string, validated when constructed.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

case class UniqueId(id: String) {
  // Throws IllegalArgumentException if no part of id matches the pattern; a partial match passes.
  require(UniqueIdPatterns.pattern.findFirstIn(id).isDefined, s"Invalid unique id: $id")
}
