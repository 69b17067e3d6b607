/*
 * Holds the parts of a loaded sbt build structure behind plain getters. getProjects lists every
 * project of every loaded build unit, each paired with a ProjectRef made from that unit's URI and
 * the project id.
 */
package com.torronix.develocity.agent.sbt.internal

import java.net.URI

import sbt.internal.LoadedBuildUnit
import sbt.internal.util.Settings

import sbt._

final class BuildStructure2(units: Map[URI, LoadedBuildUnit], root: URI, data: Settings[Scope], taskToKey: Map[Task[_], Def.ScopedKey[_]],
                            delegates: Scope => Seq[Scope], compiled: Map[Def.ScopedKey[_], Def.Compiled[_]]) {
  def getUnits: Map[URI, LoadedBuildUnit] = units
  def getRoot: URI = root
  def getSettings: Settings[Scope] = data
  def getTaskToKey: Map[Task[_], Def.ScopedKey[_]] = taskToKey
  def getDelegates: Scope => Seq[Scope] = delegates
  def getCompiled: Map[Def.ScopedKey[_], Def.Compiled[_]] = compiled

  def getProjects: Seq[(ResolvedProject, ProjectRef)] = mapProjects((b, p) => p -> ProjectRef(b, p.id))

  /**
   * Walks the units in map order and returns an indexed sequence. For example, a unit u with
   * projects a and b yields (a, ProjectRef(u, "a")) and (b, ProjectRef(u, "b")). No units gives an
   * empty sequence.
   */
  private def mapProjects[A](f: (URI, ResolvedProject) => A): Seq[A] =
    getUnits.iterator.flatMap { case (build, unit) => unit.projects.map(f(build, _)) }.toIndexedSeq
}
