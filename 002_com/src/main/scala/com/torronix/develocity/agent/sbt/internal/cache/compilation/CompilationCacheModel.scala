package com.torronix.develocity.agent.sbt.internal.cache.compilation

import java.io.File

import com.torronix.develocity.agent.sbt.internal.cache.{BuildCache2, CacheableOutputs}
import org.gradle.internal.snapshot.FileSystemSnapshot

import scala.jdk.CollectionConverters._

/**
 * Bundles the files that make up one cached compilation. They are exposed under fixed names in two
 * ways: as cacheable outputs for the build cache, or as file-system snapshots keyed by those same
 * names.
 */
object CompilationCacheModel {

  case class CompilationCacheArtifacts(compilationProducts: File,
                                       compileAnalysis: File,
                                       scalacOptions: File,
                                       javacOptions: File,
                                       semanticdbResources: File,
                                       scoverageInstrumentationFile: File) {
    def toCacheArtifacts: CacheableOutputs =
      // Both identifying strings are the same literal, so every compilation entry shares one
      // output type name.
      new CacheableOutputs("cached-compilation", "cached-compilation", artifactsByName)

    def toFileSnapshots: java.util.Map[String, FileSystemSnapshot] =
      BuildCache2.snapshotFiles(artifactsByName).asJava

    /**
     * These names are the only link between each stored file and its role. Renaming one changes
     * where that file lands in the entry. Entries written before the rename would then no longer
     * line up.
     */
    private val artifactsByName = Map(
      "compilation-products"           -> compilationProducts,
      "compile-analysis"               -> compileAnalysis,
      "scalac-options"                 -> scalacOptions,
      "javac-options"                  -> javacOptions,
      "semanticdb-resources"           -> semanticdbResources,
      "scoverage-instrumentation-file" -> scoverageInstrumentationFile,
    )
  }
}
