/*
 * A type class that writes values into a Guava-style Hasher, so that equal inputs feed the same
 * bytes and give the same digest. Instances compose through implicits: the Seq, tuple and Option
 * instances pass each element to the element's own instance. The sbt test settings are reduced to
 * the parts that can be hashed, and file stamps go through extractHash. Callers either use hash
 * with an implicit in scope or call digest directly.
 */
package com.torronix.develocity.agent.sbt.api.hash

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Path

import com.torronix.develocity.agent.sbt.internal.dep.com.google.common.hash.Hasher
import sbt.ClassLoaderLayeringStrategy
import sbt.TestFramework
import sbt.TestOption
import sbt.Tests.Argument
import sbt.Tests.Cleanup
import sbt.Tests.Exclude
import sbt.Tests.Execution
import sbt.Tests.Filter
import sbt.Tests.Filters
import sbt.Tests.Listeners
import sbt.Tests.Setup
import sbt.gradle.develocity.HashesAccess.extractHash
import sbt.nio.FileStamp

trait Hashable[T] {
  def digest(t: T, hasher: Hasher): Unit
}

object Hashable {
  def hash[T: Hashable](t: T, hasher: Hasher): Unit = implicitly[Hashable[T]].digest(t, hasher)

  implicit val intHashable: Hashable[Int] = (i: Int, hasher: Hasher) =>
    hasher.putInt(i)

  implicit val booleanHashable: Hashable[Boolean] = (b: Boolean, hf: Hasher) => hf.putByte(if (b) 1.toByte else 0.toByte)

  /**
   * The length comes first, so Seq(1, 2) writes 2, 1, 2 and Seq(1) followed by a separate 2 writes
   * 1, 2.
   */
  implicit def seqHashable[T](implicit hashable: Hashable[T]): Hashable[Seq[T]] = (seq: Seq[T], hasher: Hasher) => {
    hash(seq.length, hasher)
    seq.foreach(t => hashable.digest(t, hasher))
  }

  implicit val stringHashable: Hashable[String] =
    (s: String, hasher: Hasher) => hasher.putString(s, UTF_8)

  implicit val pathStampsHashable: Hashable[Seq[(Path, FileStamp)]] =
    (inputs: Seq[(Path, FileStamp)], hasher: Hasher) => hash(extractHash(inputs), hasher)

  implicit def tuple2Hashable[T: Hashable, U: Hashable]: Hashable[(T, U)] =
    (t2: Tuple2[T, U], hasher: Hasher) => {
      hash(t2._1, hasher)
      hash(t2._2, hasher)
    }

  /**
   * None writes the single byte 0, while Some(false) writes the bytes 1 and 0, so the two differ.
   */
  implicit def optionHasher[T: Hashable]: Hashable[Option[T]] =
    (option: Option[T], hasher: Hasher) =>
      option match {
        case None =>
          hash(false, hasher)
        case Some(t) =>
          hash(true, hasher)
          hash(t, hasher)
      }

  implicit val testExecutionHashable: Hashable[Execution] = (execution: Execution, hasher: Hasher) => {
    hash(execution.parallel, hasher)
    // Tags are hashed in the order that execution.tags yields them.
    execution.tags.foreach { case (tag, i) =>
      hash(tag.name, hasher)
      hash(i, hasher)
    }
    hash(execution.options, hasher)
  }

  implicit val testFrameworkHashable: Hashable[TestFramework] = (framework: TestFramework, hasher: Hasher) =>
    // The names are sorted, so the digest does not depend on the order they are listed in.
    hash(framework.implClassNames.sorted, hasher)

  implicit val testOptionHashable: Hashable[TestOption] = (option: TestOption, hasher: Hasher) => {
    // The hashed cases start with a kind label so that different kinds differ. For Filter, Filters
    // and Listeners, only the label or a count is written, so their functions do not affect the
    // digest. Cleanup and Setup write nothing at all.
    option match {
      case tArgument: Argument =>
        hash("argument", hasher)
        hash(tArgument.framework, hasher)
        hash(tArgument.args, hasher)
      case tCleanup: Cleanup => ()
      case tExclude: Exclude =>
        hash("exclude", hasher)
        hash(tExclude.tests.toSeq.sorted, hasher)
      case tFilter: Filter =>
        hash("filter", hasher)
      case tFilters: Filters =>
        hash("filters", hasher)
        hash(tFilters.filterTest.length, hasher)
      case tListeners: Listeners =>
        hash("listeners", hasher)
        hash(tListeners.listeners.size, hasher)
      case tSetup: Setup => ()
    }
  }

  /**
   * The strategy is hashed through its toString text.
   */
  implicit val classLoaderLayeringStrategyHashable: Hashable[ClassLoaderLayeringStrategy] = {
    (strategy: ClassLoaderLayeringStrategy, hasher: Hasher) => hash(strategy.toString, hasher)
  }
}
