package com.torronix.develocity.agent.sbt.internal.resourceusage

import com.torronix.develocity.agent.sbt.api.configuration.Obfuscation
import com.torronix.scan.eventmodel.sbt.resourceusage.{SbtProcessType_1, SbtProcess_1_0}
import com.torronix.scan.plugin.internal.resourceusage.aggregate.{ProcessKind, ResourceProcess}

object ProcessConverter {

  def toSbtProcess(process: ResourceProcess, obfuscation: Obfuscation): SbtProcess_1_0 = {
    val processType = toProcessType(process)
    // Names of processes outside the build are obfuscated
    val external = processType == SbtProcessType_1.OTHER
    // The id and type pass through unchanged. For external processes, both name and displayName go
    // through externalProcessName, but a null displayName stays null instead of being passed to
    // the function. SELF and DESCENDANT names are kept as they are.
    new SbtProcess_1_0(
      process.id,
      if (external) obfuscation.externalProcessName.apply(process.name) else process.name,
      if (external) (if (process.displayName == null) null else obfuscation.externalProcessName.apply(process.displayName)) else process.displayName,
      processType
    )
  }

  private def toProcessType(process: ResourceProcess): SbtProcessType_1 = {
    process.kind match {
      case ProcessKind.SELF => SbtProcessType_1.SELF
      case ProcessKind.DESCENDANT => SbtProcessType_1.DESCENDANT
      case ProcessKind.OTHER => SbtProcessType_1.OTHER
      // Any ProcessKind other than the three handled ones fails the conversion with
      // IllegalArgumentException instead of producing a record.
      case other => throw new IllegalArgumentException("Unknown process type: " + other)
    }
  }
}
