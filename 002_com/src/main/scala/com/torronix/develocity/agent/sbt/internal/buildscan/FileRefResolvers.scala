package com.torronix.develocity.agent.sbt.internal.buildscan

import java.io.File
import java.nio.file.Path
import java.nio.file.Paths
import com.torronix.develocity.agent.sbt.internal.SbtContext
import com.torronix.scan.eventmodel.sbt.file.SbtFileRefRootType_1
import sbt.Keys.ivyPaths
import sbt.io.syntax.url
import sbt.librarymanagement.ivy.IvyPaths
import sbt.BuildPaths
import sbt.Project
import sbt.Resolver

object RootPathResolver {

  /**
   * Base directory, Maven local repository and sbt global base are always present. Ivy home and
   * user home are added only when known.
   */
  def resolveRootPaths(ctx: SbtContext): RootPaths = {
    val initialRootPaths: Map[SbtFileRefRootType_1, Path] = Map(
      SbtFileRefRootType_1.BASEDIR -> ctx.getBaseDir.getAbsoluteFile.toPath,
      SbtFileRefRootType_1.MAVEN_LOCAL_REPOSITORY -> mavenLocalRepository,
      SbtFileRefRootType_1.SBT_HOME -> BuildPaths.getGlobalBase(ctx.getSbtState).getAbsoluteFile.toPath,
    )

    // IVY_HOME is left out when ivyPaths is unset or has no ivyHome.
    val rootPathsWithIvy = Project.extract(ctx.getSbtState).getOpt(ivyPaths).fold(initialRootPaths)(addIvyPaths(initialRootPaths))
    // USER_HOME is absent when the user.home system property is missing.
    val rootPaths = sys.props.get("user.home").fold(rootPathsWithIvy)(addUserHome(rootPathsWithIvy))
    new RootPaths(rootPaths)
  }

  /**
   * Resolver.mavenLocal.root is a URL string, turned into a local Path via its URI.
   */
  private def mavenLocalRepository() = Paths.get(url(Resolver.mavenLocal.root).toURI)

  private def addIvyPaths(rootPaths: Map[SbtFileRefRootType_1, Path])(ivyPaths: IvyPaths): Map[SbtFileRefRootType_1, Path] =
    ivyPaths.ivyHome.fold(rootPaths)(addIvyHome(rootPaths))

  private def addIvyHome(rootPaths: Map[SbtFileRefRootType_1, Path])(file: File): Map[SbtFileRefRootType_1, Path] =
    rootPaths + ((SbtFileRefRootType_1.IVY_HOME, file.getAbsoluteFile.toPath))

  private def addUserHome(rootPaths: Map[SbtFileRefRootType_1, Path])(home: String): Map[SbtFileRefRootType_1, Path] =
    rootPaths + ((SbtFileRefRootType_1.USER_HOME, Paths.get(home)))

}
