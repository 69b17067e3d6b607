package com.torronix.develocity.agent.sbt.internal

import sbt.internal.BuildStructure
import sbt.internal.util.CompiledMapAccess

object BuildStructureDataFactory {

  /** The parts of sbt's loaded build structure that the plugin reads. */
  def create(structure: BuildStructure): BuildStructureData =
    new BuildStructureData(structure.units, structure.root, structure.data, structure.index.taskToKey, structure.delegates,
      CompiledMapAccess.compiledMap(structure))
}
