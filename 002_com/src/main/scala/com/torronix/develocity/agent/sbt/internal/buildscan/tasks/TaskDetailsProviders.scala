package com.torronix.develocity.agent.sbt.internal.buildscan.taskdetails

import com.torronix.develocity.agent.sbt.internal.BuildContext
import com.torronix.develocity.agent.sbt.internal.buildscan.{FileRefFactory, SbtBuildCache}
import sbt.Def
import sbt.Def.{Flattened, ScopedKey}

import scala.collection.mutable

object TaskDetailsBuilderFactory {
  /**
   * Caps the configurations list at 10 ids.
   */
  private val defaultLimit = Some(10)

  def getDefaultLimit: Option[Int] = defaultLimit

  def create(ctx: BuildContext,
             fileRefFactory: FileRefFactory,
             uniqueProjectRefs: SbtBuildCache): TaskDetailsBuilder = {
    val structure = ctx.structure
    val flattened = Def.flattenLocals(structure.compiledMap)
    new TaskDetailsBuilder(
      structure,
      ctx.logger,
      flattened,
      flattened.keys.groupBy(_.key),
      reverseDependencies(flattened),
      fileRefFactory,
      uniqueProjectRefs)
  }

  /**
   * Inverts dependency edges: if A depends on B, result(B) holds A. Keys with no dependents are
   * absent, so callers default to empty; sets drop duplicate edges.
   */
  private def reverseDependencies(cMap: Map[ScopedKey[_], Flattened]): Map[ScopedKey[_], Iterable[ScopedKey[_]]] = {
    val result = mutable.Map[ScopedKey[_], mutable.Set[ScopedKey[_]]]()

    def addReverseEdges(pair: (ScopedKey[_], Flattened)) {
      val key = pair._1
      pair._2.dependencies.foreach(dep => result.getOrElseUpdate(dep, mutable.Set.empty[ScopedKey[_]]) += key)
    }

    cMap.foreach(addReverseEdges)
    result.toMap
  }
}
