package sbt.internal.util

import sbt.internal.util.Init.Compiled

object ScopedKeyDependencies {
  def dependenciesOf(compiled: Map[Init.ScopedKey[_], Compiled[_]], scopedKey: Init.ScopedKey[_]): List[Init.ScopedKey[_]] =
    // Only derived settings contribute dependencies; an unknown key yields an empty list.
    compiled.get(scopedKey).map(_.settings.flatMap { s =>
      if (s.isDerived) s.dependencies else Nil
    }).toList.flatten
}
