/*
 * Describes a set of named output files as a cacheable entity. When visited, each map entry is
 * reported to the visitor as a single-file output tree, with the map key as its name.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import java.io.File

import org.gradle.caching.internal.CacheableEntity
import org.gradle.caching.internal.CacheableEntity.CacheableTreeVisitor
import org.gradle.internal.file.TreeType

class CacheableOutputs(
  private val identity: String,
  private val displayName: String,
  private val parts: Map[String, File]
) extends CacheableEntity {

  import CacheableOutputs._

  override def getIdentity: String = identity

  /**
   * This returns the runtime class of the instance, so a subclass reports its own type.
   */
  override def getType: Class[_] = this.getClass

  override def visitOutputTrees(visitor: CacheableTreeVisitor): Unit = {
    parts.foreach {
      visitPart(visitor)
    }
  }

}

object CacheableOutputs {

  private def visitPart(visitor: CacheableTreeVisitor)(part: (String, File)): Unit = {
    val (identity, file) = part
    // Every part is reported as TreeType.FILE, so a directory placed in the map is still described
    // as a file tree.
    visitor.visitOutputTree(identity, TreeType.FILE, file)
  }

}
