/*
 * Turns path and stamp pairs into a vector of hash strings, one per pair, ordered by path.
 */
package sbt.gradle.develocity

import com.torronix.develocity.agent.sbt.internal.cache.BuildCache2
import sbt.nio.FileStamp
import sbt.util.InterfaceUtil
import xsbti.compile.analysis.Stamp

import java.nio.file.Path

object HashesAccess {
  def extractHash(inputs: Seq[(Path, FileStamp)]): Vector[String] =
    inputs.sortBy(_._1)
      .toVector
      .map { case (path: Path, stamp: FileStamp) =>
        // Sorting by path first makes the output independent of input order; a stamp without a
        // hash falls back to hashing the file itself through BuildCache2.
        InterfaceUtil.toOption(stamp.stamp.getHash)
          .getOrElse(hashFile(path))
      }

  def extractZincHashes(inputs: Seq[(Path, Stamp)]): Vector[String] =
    inputs.sortBy(_._1)
      .toVector
      .map { case (path: Path, stamp: Stamp) =>
        InterfaceUtil.toOption(stamp.getHash)
          .getOrElse(hashFile(path))
      }

  private def hashFile(path: Path): String =
    BuildCache2.snapshotFile(path.toFile).getHash.toString
}
