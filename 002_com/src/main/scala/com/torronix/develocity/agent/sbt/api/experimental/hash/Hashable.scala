package com.torronix.develocity.agent.sbt.api.experimental.hash

import org.gradle.caching.BuildCacheKey
import sbt.Tests._
import sbt._
import sbt.gradle.develocity.HashesAccess.extractHash
import sbt.gradle.develocity.HashesAccess.extractZincHashes
import sbt.nio.FileStamp

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Path
import xsbti.compile.analysis.{ Stamp => XStamp }

/**
 * A type class for types whose values can be hashed.
 * @tparam T the type whose values this instance can hash
 */
trait Hashable[T] {

  /**
   * Updates the given [[Hasher]] with the given value.
   *
   * @param value  the value to hash
   * @param hasher the [[Hasher]] to update
   */
  def digest(value: T, hasher: Hasher): Unit

}

object Hashable {

  /**
   * Updates the given [[Hasher]] with the given value.
   *
   * @param t      the value to hash
   * @param hasher the [[Hasher]] to update
   * @tparam T the type of the value
   */
  def hash[T: Hashable](t: T, hasher: Hasher): Unit =
    implicitly[Hashable[T]].digest(t, hasher)

  /**
   * Returns a [[Hashable]] instances for tuples of type `(T, U)` given instances for types `T` and `U`.
   */
  implicit def tuple2Hashable[T: Hashable, U: Hashable]: Hashable[(T, U)] =
    (tuple, hasher) => {
      hash(tuple._1, hasher)
      hash(tuple._2, hasher)
    }

  /**
   * Returns a [[Hashable]] instances for sequences of type `Seq[T]` given an instance for type `T`.
   */
  implicit def seqHashable[T](implicit hashable: Hashable[T]): Hashable[Seq[T]] = (seq, hasher) => {
    // The length prefix keeps neighbouring sequences apart: (Seq(1, 2), Seq(3)) and (Seq(1),
    // Seq(2, 3)) feed the same ints, but with different lengths first.
    hash(seq.length, hasher)
    seq.foreach(t => hashable.digest(t, hasher))
  }

  implicit def optionHasher[T: Hashable]: Hashable[Option[T]] = { (option, hasher) =>
    option match {
      // A presence marker is written first so that None never hashes like an empty or absent Some.
      case None =>
        hash(false, hasher)
      case Some(t) =>
        hash(true, hasher)
        hash(t, hasher)
    }
  }

  implicit val testFrameworkHashable: Hashable[TestFramework] = { (fw, hasher) =>
    // Class names are sorted so their order does not change the hash.
    hash(fw.implClassNames.sorted, hasher)
  }

  // -----------------------------------------------------
  // Hashable instances for primitives used inside the agent
  // -----------------------------------------------------

  implicit val stringHashable: Hashable[String] = (s, hasher) => {
    // The byte length prefix keeps neighbouring strings apart.
    hasher.putInt(s.getBytes(UTF_8).length)
    hasher.putString(s, UTF_8)
  }

  implicit val intHashable: Hashable[Int] = (i, hasher) =>
    hasher.putInt(i)

  implicit val booleanHashable: Hashable[Boolean] = (i, hasher) =>
    // Always exactly one byte: 1 for true, 0 for false.
    hasher.putByte(if (i) 1.toByte else 0.toByte)

  // -----------------------------------------------------
  // Hashable instances for custom types used inside the agent
  // -----------------------------------------------------

  implicit val buildCacheKeyHashable: Hashable[BuildCacheKey] = { (key, hasher) =>
    // The key contributes through its hash string, so equal hash strings give equal input.
    hash(key.getHashCode, hasher)
  }

  implicit val pathStampsHashable: Hashable[Seq[(Path, FileStamp)]] = { (inputs, hasher) =>
    hash[Seq[String]](extractHash(inputs), hasher)
  }

  implicit val pathZincStampHashable: Hashable[Seq[(Path, XStamp)]] = { (inputs, hasher) =>
    hash[Seq[String]](extractZincHashes(inputs), hasher)
  }

  implicit val testOptionHashable: Hashable[TestOption] = { (opt, hasher) =>
    opt match {
      // Each case writes its own label first so different option kinds with equal payloads hash
      // apart. Listeners and Filters add only a count and Filter only its label, never their
      // contents.
      case Listeners(listeners) =>
        hash("listeners", hasher)
        hash(listeners.size, hasher)
      case Filter(_) =>
        hash("filter", hasher)
      case Filters(filterTest) =>
        hash("filters", hasher)
        hash(filterTest.length, hasher)
      case Argument(testFramework, args) =>
        hash("argument", hasher)
        hash(testFramework, hasher)
        hash[Seq[String]](args, hasher)
      case Exclude(tests) =>
        hash("exclude", hasher)
        // Sorted so the order of exclusions does not change the hash.
        hash(tests.toSeq.sorted, hasher)
      case _: Cleanup => // holds a function, not hashed
      case _: Setup   => // holds a function, not hashed
    }
  }

  implicit val testExecutionHashable: Hashable[Execution] = { (ex, hasher) =>
    {
      hash(ex.parallel, hasher)
      // Each tag adds its name then its value, in the order given.
      ex.tags.foreach { tag =>
        hash(tag._1.name, hasher)
        hash(tag._2, hasher)
      }
      hash(ex.options, hasher)
    }
  }

  /**
   * Relies on toString, so strategies with the same text hash the same.
   */
  implicit val classLoaderLayeringStrategyHashable: Hashable[ClassLoaderLayeringStrategy] =
    (value, hasher) => hash(value.toString, hasher)

}
