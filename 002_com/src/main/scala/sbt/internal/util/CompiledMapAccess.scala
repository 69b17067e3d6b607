/*
 * Exposes the compiled setting map of a build structure, keyed by scoped key.
 */
package sbt.internal.util

import sbt.Def.{Compiled, ScopedKey}
import sbt.internal.BuildStructure

object CompiledMapAccess {
  def compiledMap(structure: BuildStructure): Map[ScopedKey[_], Compiled[_]] = structure.compiledMap
}
