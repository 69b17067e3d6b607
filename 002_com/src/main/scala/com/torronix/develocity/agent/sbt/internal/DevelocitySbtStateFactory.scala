package com.torronix.develocity.agent.sbt.internal

import sbt.internal.CommandStrings.ProjectCommand
import sbt.{Keys, Project, State}

import scala.util.control.NonFatal

object DevelocitySbtStateFactory extends Serializable {

  /**
   * Baseline with no commands, history or project, not interactive and not failed.
   */
  val empty: DevelocitySbtState = DevelocitySbtState(None, Nil, interactive = false, None, None, None, isFailure = false)

  /**
   * historyPath is flattened, so an unset key and an unset value both give None.
   */
  def toState(state: State, isFailure: Boolean = false): DevelocitySbtState = {
    val currentProjectCommand = projectCommand(state)
    DevelocitySbtState(
      state.history.currentOption.map(_.commandLine),
      state.remainingCommands.map(_.commandLine),
      state.interactive,
      state.onFailure.map(_.commandLine),
      state.get(Keys.historyPath.key).flatten,
      currentProjectCommand,
      isFailure
    )
  }

  /**
   * None for the root project of the root build, "project id" elsewhere in the root build, and
   * "project {uri}id" for other builds.
   */
  private def projectCommand(state: State): Option[String] = {
    val ref = Project.current(state)
    val structure = Project.structure(state)
    val sameBuild = ref.build == structure.root
    try {
      // might in theory throw if resolution fails
      val isRootProject = structure.rootProject(ref.build) == ref.project
      if (sameBuild && isRootProject) {
        // this is the root project command, which doesn't need qualification
        None
      }
      else if (sameBuild) {
        // same build, so equivalent to internal project command
        Some(s"$ProjectCommand ${ref.project}")
      }
      else {
        // TODO: unsure of relative vs. non-relative here...
        Some(s"$ProjectCommand {${ref.build}}${ref.project}")
      }
    } catch {
      // A failed root-project lookup gives None, the same as the root project. Project.current and
      // Project.structure run outside the try, so their exceptions propagate.
      case NonFatal(_) => None
    }
  }
}
