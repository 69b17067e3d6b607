/*
 * Defines how compiler options feed a cache-key hasher. Scalac options are hashed first, then
 * javac options, each token in order and preceded by a tag naming its kind.
 */
package com.torronix.develocity.agent.sbt.internal.cache.compilation

import com.torronix.develocity.agent.sbt.api.experimental.hash.Hashable

import OptionCodec._
import CompilationHashables._

object CompilationHashables {

  implicit val optionsHashable: Hashable[DevelocityCompilerOptions] = (options, hasher) => {
    Hashable.hash(options.scalacOptions, hasher)
    Hashable.hash(options.javacOptions, hasher)
  }

  /**
   * The tags keep a literal and a file reference with the same text from hashing alike. A file
   * reference hashes only its id, and a machine-dependent value only its option, so a difference
   * in its ignored second field never changes the hash.
   */
  private implicit val argumentHashable: Hashable[Token] = (token, hasher) => token match {
    case Tokens.Literal(value) =>
      Hashable.hash("literal", hasher)
      Hashable.hash(value, hasher)
    case Tokens.FileReference(ref) =>
      Hashable.hash("fileReference", hasher)
      Hashable.hash(ref.id, hasher)
    case Tokens.MachineDependentValue(opt, _) =>
      Hashable.hash("machineDependentValue", hasher)
      Hashable.hash(opt, hasher)
  }
}
