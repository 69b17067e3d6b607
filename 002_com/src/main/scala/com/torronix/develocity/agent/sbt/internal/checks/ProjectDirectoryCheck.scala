package com.torronix.develocity.agent.sbt.internal.checks

import java.nio.file.{Path, Paths}

import com.torronix.develocity.agent.sbt.internal.AgentContext
import com.torronix.scan.plugin.internal.logging.InternalLogger

/**
 * Warns when the build runs in a directory that holds far more than one project: the user's home
 * directory, a file-system root, or the sbt global base. Files of the build are then recorded
 * against that directory instead of the roots they belong to.
 */
final class ProjectDirectoryCheck(logger: InternalLogger, projectDirectory: Path, context: AgentContext) {

  def run(): Unit = {
    val directory = projectDirectory.toAbsolutePath.normalize
    val userHome = sys.props.get("user.home").map(Paths.get(_).toAbsolutePath.normalize)
    val sbtHome = context.layout.asDirectories.map(_.sbtHome.toAbsolutePath.normalize)
    val reason =
      if (userHome.contains(directory)) Some("the user home directory")
      else if (directory.getParent == null) Some("a file-system root")
      else if (sbtHome.exists(directory.startsWith)) Some("inside the sbt global base directory")
      else None
    reason.foreach(r => logger.warn(s"The build's project directory $directory is $r."))
  }
}
