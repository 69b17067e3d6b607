package com.torronix.develocity.agent.sbt.internal.buildscan

import java.io.File
import java.nio.file.Path
import java.nio.file.Paths

import com.torronix.develocity.agent.sbt.internal.DirectorySource
import com.torronix.scan.eventmodel.sbt.file.{SbtFileRefRootType_1, SbtFileRef_1_0}
import com.torronix.scan.plugin.internal.ids.ScopeSpec
import sbt.io.syntax.url
import sbt.Resolver

import scala.collection.JavaConverters._

/**
 * A file as the build scan records it: relative to one of the known roots, or absolute.
 */
final case class FileRef(value: SbtFileRef_1_0) {

  /** The root and the path identify the file. */
  def applyTo(spec: ScopeSpec): Unit = {
    spec.append(value.root.name)
    spec.append(value.path)
  }
}

/**
 * Turns files into references relative to the build's well-known directories, so that build scans
 * of the same build on other machines name the same files alike.
 */
final class FileRefResolver(rootPaths: Map[SbtFileRefRootType_1, Path]) {

  /**
   * The root directories by type, as the build scan's file roots event records them.
   */
  def roots: java.util.Map[SbtFileRefRootType_1, String] = rootPaths.map { case (k, v) => k -> v.toString }.asJava

  /**
   * The root that holds the file most closely (the longest root path wins, so a base directory
   * inside the user home is preferred); a file under no root is recorded by its absolute path.
   */
  def create(file: File): FileRef = {
    val path = file.getAbsoluteFile.toPath.normalize
    val candidates = rootPaths.toSeq.filter { case (_, root) => path.startsWith(root) }
    val ref =
      if (candidates.isEmpty) new SbtFileRef_1_0(SbtFileRefRootType_1.ABSOLUTE, path.toString)
      else {
        val (rootType, root) = candidates.maxBy(_._2.getNameCount)
        new SbtFileRef_1_0(rootType, root.relativize(path).iterator.asScala.mkString("/"))
      }
    FileRef(ref)
  }
}

object FileRefResolvers {

  /**
   * Base directory and sbt global base come from a resolved layout, the Ivy home when it is known.
   * The Maven local repository is always present, the user home when the user.home system property
   * is set.
   */
  def create(layout: DirectorySource): FileRefResolver = {
    val fromLayout: Map[SbtFileRefRootType_1, Path] = layout.asDirectories.fold(Map.empty[SbtFileRefRootType_1, Path]) { dirs =>
      Map(SbtFileRefRootType_1.BASEDIR -> dirs.baseDir, SbtFileRefRootType_1.SBT_HOME -> dirs.sbtHome) ++
        dirs.ivyHome.map(SbtFileRefRootType_1.IVY_HOME -> _)
    }
    val rootPaths = fromLayout ++
      Map(SbtFileRefRootType_1.MAVEN_LOCAL_REPOSITORY -> mavenLocalRepository()) ++
      sys.props.get("user.home").map(home => SbtFileRefRootType_1.USER_HOME -> Paths.get(home))
    new FileRefResolver(rootPaths.map { case (k, v) => k -> v.toAbsolutePath.normalize })
  }

  /**
   * Resolver.mavenLocal.root is a URL string, turned into a local Path via its URI.
   */
  private def mavenLocalRepository() = Paths.get(url(Resolver.mavenLocal.root).toURI)

}
