/*
 * Holds a snapshot of loaded sbt build data. `getProjectRefs` pairs every resolved project in
 * every build unit with a ProjectRef built from that unit's URI and the project id.
 */
package com.torronix.develocity.agent.sbt.internal

import sbt.*
import sbt.internal.LoadedBuildUnit
import sbt.internal.util.Settings

import java.net.URI

final class BuildStructureData(val units: Map[URI, LoadedBuildUnit],
                               val root: URI,
                               val data: Settings[Scope],
                               val taskToKey: Map[Task[?], Def.ScopedKey[?]],
                               val delegates: Scope => Seq[Scope],
                               val compiled: Map[Def.ScopedKey[?], Def.Compiled[?]]) {

  def getProjectRefs: Seq[(ResolvedProject, ProjectRef)] = mapProjects((uri, project) => (project, ProjectRef(uri, project.id)))

  /**
   * Maps over all projects across all builds, return the mapped sequence.
   */
  private def mapProjects[A](f: (URI, ResolvedProject) => A): Seq[A] = {
    // Flattens across units in the map's iteration order. For example, two units with two projects
    // each give four results.
    units.iterator.flatMap[A]{
      case (uri, unit) => unit.projects.map(p => f(uri, p))
    }.toIndexedSeq
  }
}
