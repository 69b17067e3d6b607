package com.torronix.scan.plugin.internal.resourceusage.aggregate

import java.io.ByteArrayOutputStream
import java.util.{List => JList}

import com.torronix.enterprise.common.sampling.Normalization
import com.torronix.enterprise.common.sampling.Normalization.NormalizedSamples

import scala.collection.JavaConverters._

sealed trait ProcessKind

object ProcessKind {
  case object SELF extends ProcessKind
  case object DESCENDANT extends ProcessKind
  case object OTHER extends ProcessKind
}

/** A process seen while sampling; `displayName` (the command line) may be null. */
final case class ResourceProcess(id: Long, name: String, displayName: String, kind: ProcessKind)

/** Samples of one series taken at some of the sample times: `indices` are the positions of those times. */
final case class IndexedSamples(indices: Array[Int], samples: NormalizedSamples)

object IndexedSamples {
  /** A series with a value (Some) at some sample times. */
  def of(values: Seq[Option[Long]]): IndexedSamples = {
    val present = values.zipWithIndex.collect { case (Some(v), i) => (i, v) }
    IndexedSamples(present.map(_._1).toArray, Normalization.normalize(present.map(_._2)))
  }
}

/**
 * The resource usage of a build, encoded for a build scan. `timestamps` holds one chunk: the
 * sample times as unsigned LEB128 varints, the first in milliseconds since the epoch, each other
 * one as the milliseconds since the one before. CPU series are percents of all cores, memory
 * series bytes, throughput series bytes per second, gcTime milliseconds per sample interval and
 * systemLoad the load average times 100.
 */
final case class EncodedAggregates(
  timestamps: JList[Array[Byte]],
  buildProcessCpu: IndexedSamples,
  buildChildProcessesCpu: IndexedSamples,
  allProcessesCpu: IndexedSamples,
  totalSystemMemory: java.lang.Long,
  buildProcessMemory: IndexedSamples,
  buildChildProcessesMemory: IndexedSamples,
  allProcessesMemory: IndexedSamples,
  diskCapacity: java.lang.Long,
  diskReadThroughput: IndexedSamples,
  diskWriteThroughput: IndexedSamples,
  networkUploadThroughput: IndexedSamples,
  networkDownloadThroughput: IndexedSamples,
  processes: JList[ResourceProcess],
  gcTime: NormalizedSamples,
  systemLoad: NormalizedSamples
)

object EncodedAggregates {
  def encodeTimes(times: Seq[Long]): JList[Array[Byte]] = {
    val out = new ByteArrayOutputStream()
    times.zip(0L +: times).foreach { case (t, previous) =>
      var v = t - previous
      while ((v & ~0x7FL) != 0) { out.write(((v & 0x7F) | 0x80).toInt); v >>>= 7 }
      out.write(v.toInt)
    }
    List(out.toByteArray).asJava
  }
}
