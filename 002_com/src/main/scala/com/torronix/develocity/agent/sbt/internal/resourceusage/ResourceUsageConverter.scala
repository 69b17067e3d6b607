package com.torronix.develocity.agent.sbt.internal.resourceusage

import com.torronix.develocity.agent.sbt.api.configuration.Obfuscation
import com.torronix.scan.eventmodel.sbt.resourceusage.{SbtResourceUsageIndexedNormalizedSamples_1_0, SbtResourceUsageNormalizedSamples_1_0, SbtResourceUsage_2_0}
import com.torronix.scan.plugin.internal.resourceusage.aggregate.{EncodedAggregates, IndexedSamples}

import java.util.Objects
import scala.collection.JavaConverters._

object ResourceUsageConverter {

  /**
   * Arguments are positional and must match the event constructor's parameter order, so swapping
   * two series of the same type would compile but mislabel them. A null gcTime or systemLoad fails
   * here with NullPointerException.
   */
  def toSbtResourceUsage(encodedAggregates: EncodedAggregates, obfuscation: Obfuscation): SbtResourceUsage_2_0 = new SbtResourceUsage_2_0(
    encodedAggregates.timestamps,
    toIndexedSamples(encodedAggregates.buildProcessCpu),
    toIndexedSamples(encodedAggregates.buildChildProcessesCpu),
    toIndexedSamples(encodedAggregates.allProcessesCpu),
    encodedAggregates.totalSystemMemory,
    toIndexedSamples(encodedAggregates.buildProcessMemory),
    toIndexedSamples(encodedAggregates.buildChildProcessesMemory),
    toIndexedSamples(encodedAggregates.allProcessesMemory),
    encodedAggregates.diskCapacity,
    toIndexedSamples(encodedAggregates.diskReadThroughput),
    toIndexedSamples(encodedAggregates.diskWriteThroughput),
    toIndexedSamples(encodedAggregates.networkUploadThroughput),
    toIndexedSamples(encodedAggregates.networkDownloadThroughput),
    encodedAggregates.processes.asScala.map(ProcessConverter.toSbtProcess(_, obfuscation)).asJava,
    toNormalizedSamples(Objects.requireNonNull(encodedAggregates.gcTime)),
    toNormalizedSamples(Objects.requireNonNull(encodedAggregates.systemLoad))
  )

  /**
   * Keeps the index array and copies the samples' values and maxValue. A null samples object fails
   * fast with NullPointerException before maxValue is read.
   */
  private def toIndexedSamples(p: IndexedSamples): SbtResourceUsageIndexedNormalizedSamples_1_0 = {
    new SbtResourceUsageIndexedNormalizedSamples_1_0(p.indices, Objects.requireNonNull(p.samples).values, p.samples.maxValue)
  }

  /**
   * Copies values and maxValue unchanged. Unlike toIndexedSamples, this record has no index array.
   */
  private def toNormalizedSamples(samples: com.torronix.enterprise.common.sampling.Normalization.NormalizedSamples): SbtResourceUsageNormalizedSamples_1_0 = {
    new SbtResourceUsageNormalizedSamples_1_0(samples.values, samples.maxValue)
  }
}
