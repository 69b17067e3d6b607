/*
 * Wraps a string id and rejects it on construction.
 */
package com.torronix.develocity.agent.sbt.internal.model

case class UniqueId(id: String) {
  // A match anywhere in id is enough; with none, require throws IllegalArgumentException.
  require(RandomIdGenerator.getPattern.findFirstIn(id).isDefined, s"Invalid unique id: $id")
}
