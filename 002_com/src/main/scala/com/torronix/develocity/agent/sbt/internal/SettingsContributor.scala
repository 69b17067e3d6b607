/*
 * Supplies sbt settings built from a ContextProvider.
 */
package com.torronix.develocity.agent.sbt.internal

import sbt.Def

trait SettingsContributor {

  def initialize(contextAccess: ContextProvider): Seq[Def.Setting[_]]
}
