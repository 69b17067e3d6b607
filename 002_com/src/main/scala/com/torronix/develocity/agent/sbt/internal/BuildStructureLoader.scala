package com.torronix.develocity.agent.sbt.internal

import java.net.URI

import sbt.{Def, Scope}

object BuildStructureLoader {

  /** The structure of no build, held by the plugin context until sbt has loaded one. */
  def load: BuildStructureData =
    new BuildStructureData(Map.empty, new URI(""), Def.empty((_: Scope) => Nil), Map.empty, (_: Scope) => Nil, Map.empty)
}
