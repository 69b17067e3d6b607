package com.torronix.develocity.agent.sbt.internal.resourceusage

import com.torronix.develocity.agent.sbt.api.configuration.Obfuscation
import com.torronix.scan.eventmodel.sbt.resourceusage._
import com.torronix.scan.plugin.internal.resourceusage.aggregates.{ProcessKind, ProcessSample}

object ProcessUsageMapper {

  def toEventProcess(process: ProcessSample, obfuscation: Obfuscation): SbtProcess_1_0 = {
    val sbtType = processType(process)
    val external = sbtType == SbtProcessType_1.OTHER
    new SbtProcess_1_0(
      process.id,
      if (external) obfuscation.externalProcessName().apply(process.name) else process.name,
      if (external && process.description != null) obfuscation.externalProcessName().apply(process.description) else process.description,
      sbtType
    )
  }

  private def processType(process: ProcessSample) = process.kind match {
    case ProcessKind.SELF => SbtProcessType_1.SELF
    case ProcessKind.DESCENDANT => SbtProcessType_1.DESCENDANT
    case ProcessKind.OTHER => SbtProcessType_1.OTHER
    // A kind outside the three known ones fails the whole conversion with IllegalArgumentException
    // instead of being mapped to a default type.
    case other => throw new IllegalArgumentException("Unknown process type: " + other)
  }
}
