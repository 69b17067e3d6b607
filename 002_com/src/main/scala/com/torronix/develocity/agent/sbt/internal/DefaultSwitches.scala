/*
 * Holds one shared Switches value with all six flags set to false, and getSwitches hands it out
 * unchanged.
 */
package com.torronix.develocity.agent.sbt.internal

object DefaultSwitches extends Serializable {

  private val switches = Switches(
    useCoursier = false,
    offline = false,
    turbo = false,
    parallelExecution = false,
    semanticdbEnabled = false,
    interactiveMode = false)

  def getSwitches: Switches = switches

}
