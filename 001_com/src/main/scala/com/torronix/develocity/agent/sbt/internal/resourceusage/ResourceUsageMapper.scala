package com.torronix.develocity.agent.sbt.internal.resourceusage

import com.torronix.develocity.agent.sbt.api.configuration.Obfuscation
import com.torronix.enterprise.resourceusage.sampling.NormalizedSamples.EncodedNormalizedSamples
import com.torronix.scan.eventmodel.sbt.resourceusage._
import com.torronix.scan.plugin.internal.resourceusage.aggregates.ResourceUsageSample

import scala.collection.JavaConverters._

object ResourceUsageMapper {

  /**
   * Arguments follow the event constructor's positional order: CPU series, then memory, disk,
   * network, top processes and GC time. Several neighbours share a type, so a swapped pair would
   * still compile and must be caught by hand.
   */
  def toEventUsage(encodedAggregates: ResourceUsageSample, obfuscation: Obfuscation): SbtResourceUsage_1_0 = new SbtResourceUsage_1_0(
    encodedAggregates.timestamps,
    toNormalizedSamples(encodedAggregates.buildProcessCpu),
    toNormalizedSamples(encodedAggregates.buildChildProcessesCpu),
    toNormalizedSamples(encodedAggregates.allProcessesCpu),
    encodedAggregates.totalSystemCpu,
    toNormalizedSamples(encodedAggregates.buildProcessMemory),
    toNormalizedSamples(encodedAggregates.buildChildProcessesMemory),
    toNormalizedSamples(encodedAggregates.allProcessesMemory),
    encodedAggregates.totalSystemMemory,
    toNormalizedSamples(encodedAggregates.diskReadThroughput),
    toNormalizedSamples(encodedAggregates.diskWriteThroughput),
    toNormalizedSamples(encodedAggregates.networkDownloadThroughput),
    toNormalizedSamples(encodedAggregates.networkUploadThroughput),
    encodedAggregates.topProcesses.asScala.map(ProcessUsageMapper.toEventProcess(_, obfuscation)).asJava,
    encodedAggregates.gcTime
  )

  /**
   * Copies values and max as they are; no rescaling or decoding happens here.
   */
  private def toNormalizedSamples(samples: EncodedNormalizedSamples) =
    new SbtResourceUsageNormalizedSamples_1_0(samples.values, samples.max)

}
