/*
 * Collects the dependencies of a key's derived settings only; a key missing from the compiled map
 * yields an empty list.
 */
package sbt.internal.util

import sbt.Def.{Compiled, ScopedKey}

object ScopedKeyDependencies {
  def dependenciesOf(compiled: Map[ScopedKey[_], Compiled[_]], scopedKey: ScopedKey[_]): List[ScopedKey[_]] =
    compiled.get(scopedKey).map(_.settings.flatMap { s =>
      if (s.isDerived) s.dependencies else Nil
    }).toList.flatten
}
