package com.torronix.develocity.agent.sbt.internal.cache

import org.gradle.caching.internal.CacheableEntity
import org.gradle.caching.internal.CacheableEntity.CacheableTreeVisitor
import org.gradle.internal.file.TreeType

import java.io.File

/**
 * Used to capture the outputs of a task execution to be stored into the build cache.
 *
 * @param identity    identity of the execution
 * @param displayName name used to describe the outputs
 * @param parts       files mapped to the name of their output tree
 */
class CacheableOutputs(
  identity: String,
  displayName: String,
  parts: Map[String, File]
) extends CacheableEntity {
  override def getIdentity: String = identity
  override def getDisplayName: String = displayName
  /**
   * The runtime class is reported, so a subclass reports its own type.
   */
  override def getType: Class[_] = getClass
  override def visitOutputTrees(visitor: CacheableTreeVisitor): Unit = {
    // Each part is visited as a single-file tree under its name; an empty map visits nothing.
    parts.foreach { case (name, file) => visitor.visitOutputTree(name, TreeType.FILE, file) }
  }
}
