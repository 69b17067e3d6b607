/*
 * Assembles a TaskDetailsProvider from the agent's loaded build structure. It precomputes the
 * flattened dependency map, the keys grouped by attribute key and the reverse dependency map once,
 * for all later lookups.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan.tasks

import com.torronix.develocity.agent.sbt.internal.AgentContext
import com.torronix.develocity.agent.sbt.internal.buildscan.{FileRefResolver, TaskGraph}
import sbt.Def
import sbt.Def.{Flattened, ScopedKey}

import scala.collection.mutable

object TaskDetailsProviders {
  /**
   * Caps the number of other-scope ids listed per task.
   */
  private val defaultLimit = Some(10)

  def getDefaultLimit: Option[Int] = defaultLimit

  def create(ctx: AgentContext,
             fileRefFactory: FileRefResolver,
             taskGraph: TaskGraph): TaskDetailsProvider = {
    val structure = ctx.structure
    val flattened = Def.flattenLocals(structure.compiled)
    new TaskDetailsProvider(
      structure.data,
      structure.compiled,
      structure.delegates,
      ctx.logger,
      flattened,
      flattened.keys.groupBy(_.key),
      reverseDependencies(flattened),
      fileRefFactory,
      taskGraph)
  }

  /**
   * Inverts the flattened dependency edges: if A depends on B and C, the result maps B to {A} and
   * C to {A}, and keys that nothing depends on are absent.
   */
  private def reverseDependencies(cMap: Map[ScopedKey[_], Flattened]): Map[ScopedKey[_], Iterable[ScopedKey[_]]] = {
    val result = mutable.Map[ScopedKey[_], mutable.Set[ScopedKey[_]]]()

    def addReverseEdges(pair: (ScopedKey[_], Flattened)): Unit = {
      val key = pair._1
      pair._2.dependencies.foreach(dep => result.getOrElseUpdate(dep, mutable.Set.empty[ScopedKey[_]]) += key)
    }

    cMap.foreach(addReverseEdges)
    result.toMap
  }
}
