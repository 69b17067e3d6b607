/*
 * Packs a configuration's compiled products, analysis, tokenized compiler options, semanticdb
 * files and scoverage data into build cache entries, and restores them into the class directory
 * and analysis file. The pull task is made a dependency of previousCompile, so a cache hit is
 * unpacked before incremental compilation reads the previous analysis. After each
 * compileIncremental, maybePushTask compares the start time of the pulled compilation with the
 * newest compilation in the current analysis and pushes only when there is new work. The cache key
 * hashes the compilation identity, tokenized options, unmanaged source stamps, external classpath
 * stamps and extra incremental options.
 */
package com.torronix.develocity.agent.sbt
package internal.cache.tasks

import com.torronix.develocity.agent.sbt.DevelocityPlugin.autoImport._
import com.torronix.develocity.agent.sbt.api.experimental.hash.{Hashable, HashableTask}
import com.torronix.develocity.agent.sbt.internal.cache.{BuildCache2, BuildLogger, CacheKeyTasks, ScoverageDirectories}
import com.torronix.develocity.agent.sbt.internal.cache.LogSupport.LogHelper
import com.torronix.develocity.agent.sbt.internal.cache.compilation.{BuildTypeDetector, DevelocityCompilerOptions, OptionCodec, TargetPlatform}
import com.torronix.develocity.agent.sbt.internal.cache.compilation.CompilationCacheModel.CompilationCacheArtifacts
import com.torronix.develocity.agent.sbt.internal.cache.compilation.CompilationHashables.optionsHashable
import com.torronix.develocity.agent.sbt.internal.cache.compilation.OptionCodec.Token
import com.torronix.develocity.agent.sbt.internal.cache.compilation.OptionCodec.Tokens.TokenJsonFormat
import com.torronix.develocity.agent.sbt.internal.listeners.CleanScopesTracker.{develocityIsClean, isCleanTask}
import com.torronix.develocity.agent.sbt.internal.listeners.TaskDurationTracker.{develocityTaskDurationTracker, develocityTaskDurationTrackerTasks}
import org.gradle.caching.BuildCacheKey
import sbt.Keys._
import sbt._
import sbt.internal.inc.MixedAnalyzingCompiler
import sbt.internal.util.MessageOnlyException
import sbt.io.{FileFilter, IO, NotNameFilter, SuffixFilter}
import sbt.nio.FileStamp
import sbt.nio.Keys.{inputFileStamps, outputFileStamps}
import sjsonnew.BasicJsonProtocol.seqFormat
import sjsonnew.support.scalajson.unsafe.{CompactPrinter, Converter, Parser}
import xsbti.{FileConverter, VirtualFileRef}
import xsbti.compile.{AnalysisContents, CompileAnalysis}

import java.io.File
import java.nio.file.Path
import java.time.Duration
import scala.collection.mutable.Buffer
import scala.jdk.CollectionConverters._

/**
 * The compilation cache: develocityCompilationCachePull restores the products and the analysis of a
 * configuration from the build cache before incremental compilation reads the previous analysis, and
 * develocityCompilationCachePush stores them after a compilation that did not come from the cache.
 */
object CachedTasks {

  /** The default of develocityCacheEntryVersion: raising it leaves all entries stored before behind. */
  private val CacheEntryVersion = 1

  /**
   * Writes every artifact of the current compilation under crossTarget, one set of names per
   * configuration id; the push task stores exactly what this returns.
   */
  private val artifactsTask: TaskKey[CompilationCacheArtifacts] = TaskKey[CompilationCacheArtifacts](
    "develocityCompilationCacheArtifacts",
    "Produces the artifacts that will be written to cache for compilation caching."
  )
  private val maybePushTask: TaskKey[Unit] = TaskKey[Unit](
    "develocityCompilationCacheMaybePush",
    "Push the compilation state to the cache if there's new data."
  )
  /**
   * The .? falls back to an empty list when the dependency classpath has no output stamps, so the
   * key component still exists.
   */
  private val externalClasspathStampsTask: TaskKey[Seq[(Path, FileStamp)]] = TaskKey[Seq[(Path, FileStamp)]](
    "develocityExternalDependencyClasspathStamps",
    "The stamps of the external dependency classpath."
  )
  /**
   * Options are held as tokens rather than raw strings, so the key is hashed through
   * optionsHashable and restore can render them again against the local options.
   */
  private val compilerOptionsTask: TaskKey[DevelocityCompilerOptions] = TaskKey[DevelocityCompilerOptions](
    "develocityCompilerOptions",
    "The compiler options used in the compilation."
  )
  /**
   * Any change to one of the three strings gives a new cache key: for example the list ("1", the
   * Scala version, "core") changes when the entry version goes to 2.
   */
  private val compilationIdentityTask: TaskKey[Seq[String]] = TaskKey[Seq[String]](
    "develocityCompilationIdentity",
    "The cache entry version, Scala version and project id of the compilation."
  )

  /**
   * Product files of every supported platform; restore deletes all of them from the class
   * directory first, so outputs of an earlier local compile are not left beside the cached ones.
   */
  private lazy val classFileFilter: FileFilter =
    new SuffixFilter(".class") || new SuffixFilter(".tasty") || new SuffixFilter(".sjsir") || new SuffixFilter(".nir")
  /**
   * Keeps MANIFEST.MF entries of the products jar out of the class directory when it is unzipped.
   */
  private lazy val nameFilter: NotNameFilter = new NotNameFilter(new SuffixFilter("MANIFEST.MF"))

  /**
   * Key components start empty globally, so the scoped += calls (the plugin's and the build's) always
   * have a base to append to; each task whose components are set gets its develocityTaskCacheKey from them.
   */
  val globalSettings: Seq[Setting[_]] = List(
    BuildCache2.cacheKeyComponentsKey := Nil,
    Def.derive(BuildCache2.cacheKey := Def.taskDyn {
      // The dynamic task lets each scope hash whichever components it collected; the cast gives
      // the returned task the key type that cacheKey expects.
      CacheKeyTasks.cacheKeyTask(BuildCache2.cacheKeyComponentsKey.value).asInstanceOf[Def.Initialize[Task[BuildCacheKey]]]
    }.value),
    BuildCache2.inputCacheKeyComponentsKey := Nil,
    develocityTaskDurationTrackerTasks += compileIncremental.key
  )

  /**
   * One tokenizer per build, built over the build's file converter, serves every configuration.
   */
  val buildSettings: Seq[Setting[_]] = List(
    develocityCompilerOptionsConverter := OptionCodec.DefaultOptions.createTokenizer(fileConverter.value),
    develocityCacheEntryVersion := CacheEntryVersion
  )

  private val cacheSettings: Seq[Setting[_]] = Seq(
    externalClasspathStampsTask := (externalDependencyClasspath / outputFileStamps).?.value.getOrElse(Nil),
    compilationIdentityTask := Seq(develocityCacheEntryVersion.value.toString, scalaVersion.value, thisProject.value.id),
    compilerOptionsTask := {
      // Both option keys are read with .?, so a configuration lacking them reaches
      // compilationSettingsNotDefined and its readable message instead of an undefined-setting
      // error.
      val javacOpts = (compile / javacOptions).?.value
      val scalacOpts = (compile / scalacOptions).?.value
      val optionsConverter = develocityCompilerOptionsConverter.value
      (scalacOpts, javacOpts) match {
        case (Some(scalac), Some(javac)) =>
          DevelocityCompilerOptions(optionsConverter.tokenize(scalac), optionsConverter.tokenize(javac))
        case _ => compilationSettingsNotDefined
      }
    },
    maybePushTask := BuildCache2.withController { _ =>
      // Cases: nothing pulled pushes; pulled start 1000 and current start 1500 pushes, since a
      // later compilation replaced the restored one; current start equal to 1000, or a pulled time
      // with no current compilation, pushes nothing.
      Def.taskDyn {
        val previousAnalysis = compile.?.value
        val pulledStartTime = develocityCompilationCachePull.value
        val project = thisProject.value
        val config = configuration.value
        val logger = LogHelper.wrap(streams.value.log)
        val configurationId = config.id
        val projectId = project.id
        // None when there is no analysis yet or the analysis records no compilations.
        val currentStartTime = previousAnalysis.flatMap(lastCompilationStart)
        val push = Def.task { develocityCompilationCachePush.value }
        (pulledStartTime, currentStartTime) match {
          case (None, _) =>
            logger.log(s"Caching compilation results for $projectId / $configurationId (no previous results).")
            push
          case (Some(pulled), Some(current)) if pulled < current =>
            logger.log(s"Caching new compilation results for $projectId / $configurationId.")
            push
          case _ =>
            logger.log(s"No new compilation results to cache for $projectId / $configurationId.")
            Def.task(())
        }
      }
    }.triggeredBy(compileIncremental).value,
    develocityIsClean := isCleanTask.value,
    compileIncremental := compileIncremental.?.value.getOrElse(compilationSettingsNotDefined),
    previousCompile := previousCompile.?.dependsOn(develocityCompilationCachePull).value
      .getOrElse(compilationSettingsNotDefined),
    artifactsTask := Def.taskDyn {
      // With no compileIncremental result there is nothing to pack.
      compileIncremental.?.value match {
        case None => compilationSettingsNotDefined
        case Some(compileResult) =>
          Def.task {
            val compilerOptions = compilerOptionsTask.value
            val analysisFile = compileAnalysisFile.value
            val project = thisProject.value
            val classDir = classDirectory.value
            val converter = fileConverter.value
            val configurationId = configuration.value.id
            val outputDirectory = crossTarget.value
            val semanticdbDir = semanticdbTargetRoot.value
            val pluginLabels = project.autoPlugins.map(_.label).toSet
            // The detected platform decides which sibling files productFiles adds beside each
            // class file.
            val platform = BuildTypeDetector.detect(compileResult.getMiniSetup, pluginLabels)
            // Only files the analysis records as products go into the jar, so unrelated files in
            // the class directory are never cached.
            val productKeys: java.lang.Iterable[VirtualFileRef] =
              compileResult.analysis.readStamps.getAllProductStamps.keySet
            val products = productKeys.asScala
              .flatMap(product => productFiles(platform, classDir, product, converter))
            // For configuration test this writes compilation-cache-test.jar under crossTarget,
            // replacing the one from any earlier push.
            val productsJar = zipOrEmpty(products.toSeq, outputDirectory / s"compilation-cache-$configurationId.jar")
            // the cache entry always carries an analysis file, even when compilation produced none
            val analysis = existingOrEmpty(analysisFile, outputDirectory / s"empty-analysis-$configurationId.zip")
            // semanticdb files of this configuration, when the build emits them
            val semanticdbZip = zipOrEmpty(sbt.io.Path.allSubpaths(semanticdbDir).filter(_._1.isFile).toSeq,
              outputDirectory / s"semanticdb-$configurationId.zip")
            // The scoverage instrumentation file, or an empty placeholder when there is none.
            val scoverage = existingOrEmpty(ScoverageDirectories.instrumentationFile(outputDirectory),
              outputDirectory / s"empty-scoverage-instrumentation-$configurationId")
            val scalacOptionsFile = outputDirectory / s"scalac-options-$configurationId.json"
            val javacOptionsFile = outputDirectory / s"javac-options-$configurationId.json"
            // Tokens are written as JSON so restore can decode them and render options that fit
            // the restoring build.
            writeOptions(compilerOptions.scalacOptions, scalacOptionsFile)
            writeOptions(compilerOptions.javacOptions, javacOptionsFile)
            CompilationCacheArtifacts(productsJar, analysis, scalacOptionsFile, javacOptionsFile, semanticdbZip, scoverage)
          }
      }
    }.value,
    compile / BuildCache2.cacheKeyComponentsKey ++= Seq[HashableTask[_]](
      HashableTask(compilationIdentityTask.taskValue)(Hashable.seqHashable(Hashable.stringHashable)),
      HashableTask(compilerOptionsTask.taskValue)(optionsHashable),
      HashableTask((unmanagedSources / inputFileStamps).taskValue)(Hashable.pathStampsHashable),
      HashableTask(externalClasspathStampsTask.taskValue)(Hashable.pathStampsHashable),
      HashableTask(extraIncOptions.taskValue)(Hashable.seqHashable(Hashable.tuple2Hashable(Hashable.stringHashable, Hashable.stringHashable)))
    ),
    develocityCompilationCachePush := BuildCache2.withController { client =>
      // Pushes when requireClean is off, or when it is on and the build is clean; only
      // requireClean on with an unclean build skips the push.
      Def.taskDyn {
        val isClean = develocityIsClean.value
        val requireClean = BuildCache2.requireCleanKey.value
        val push = Def.task {
          val cacheKey = (compile / BuildCache2.cacheKey).value
          val artifacts = artifactsTask.value
          val tracker = develocityTaskDurationTracker.value
          val config = configuration.value
          val projectRef = thisProjectRef.value
          val compileKey = projectRef / config / compileIncremental
          // The compile time of this project and configuration goes into the entry; zero when the
          // tracker has no record of it.
          val duration = tracker.taskDuration(compileKey).getOrElse(Duration.ZERO)
          client.store(cacheKey, artifacts.toCacheArtifacts, artifacts.toFileSnapshots, duration)
        }
        val logger = LogHelper.wrap(streams.value.log)
        if (!requireClean || isClean) {
          logger.log(s"Pushing compilation results (requireClean = $requireClean, isClean = $isClean).")
          push
        } else {
          logger.log(s"Not pushing compilation results (requireClean = $requireClean, isClean = $isClean).")
          Def.task(())
        }
      }
    }.value,
    develocityCompilationCachePull := BuildCache2.withControllerOrElse(
      client =>
        Def.task {
          // The .? reads let a configuration without these keys fail through
          // compilationSettingsNotDefined at the getOrElse calls below.
          val analysisFileOption = compileAnalysisFile.?.value
          val classDirectoryOption = classDirectory.?.value
          val cacheKey = (compile / BuildCache2.cacheKey).value
          val optionsConverter = develocityCompilerOptionsConverter.value
          val localJavacOptions = javacOptions.value
          val localScalacOptions = scalacOptions.value
          val binaryAnalysis = enableBinaryCompileAnalysis.value
          val converter = fileConverter.value
          val semanticdbDir = semanticdbTargetRoot.value
          val outputDirectory = crossTarget.value
          val logger = LogHelper.wrap(streams.value.log)
          val configurationId = configuration.value.id
          val projectName = thisProject.value.id
          val classDir = classDirectoryOption.getOrElse(compilationSettingsNotDefined)
          val analysisFile = analysisFileOption.getOrElse(compilationSettingsNotDefined)
          // The temporary directory is removed when the block ends, so every unzip and copy from
          // the loaded entry happens inside it.
          IO.withTemporaryDirectory { tmp =>
            val artifacts = CompilationCacheArtifacts(
              tmp / "compilation-products.jar",
              tmp / "compile-analysis.zip",
              tmp / s"scalac-options-$configurationId.json",
              tmp / s"javac-options-$configurationId.json",
              tmp / "semanticdb-resources.zip",
              tmp / "scoverage-instrumentation-file"
            )
            // The client fills the six files in tmp only on a hit; a present result means they
            // were loaded.
            if (client.load(cacheKey, artifacts.toCacheArtifacts).isPresent) {
              logger.log(
                s"Restoring compiler state for $projectName / $configurationId from build cache with key $cacheKey."
              )
              // Empty files are the placeholders written by zipOrEmpty and existingOrEmpty, so
              // they mean the pushing build had nothing of that kind.
              if (BuildCache2.isNonEmptyFile(artifacts.semanticdbResources)) IO.unzip(artifacts.semanticdbResources, semanticdbDir)
              if (BuildCache2.isNonEmptyFile(artifacts.scoverageInstrumentationFile))
                IO.copyFile(artifacts.scoverageInstrumentationFile, ScoverageDirectories.instrumentationFile(outputDirectory))
              restore(
                artifacts,
                binaryAnalysis,
                localScalacOptions,
                localJavacOptions,
                optionsConverter,
                converter,
                classDir,
                analysisFile
              )
            } else {
              logger.log(
                s"Compiler state for $projectName / $configurationId not found in build cache with key $cacheKey."
              )
              // A miss yields None, which makes maybePushTask push after the next compilation.
              Option.empty[Long]
            }
          }
        },
      Def.task(Option.empty[Long])
    ).value
  )

  /** The settings of each configuration that compiles (Compile, Test and those extending them). */
  def lazyBuildSettings: Seq[Setting[_]] = cacheSettings

  /**
   * Start time of the newest compilation in the analysis, or None when it records none.
   */
  private def lastCompilationStart(analysis: CompileAnalysis): Option[Long] =
    analysis.readCompilations().getAllCompilations.lastOption.map(_.getStartTime)

  // Replaces the class directory contents with the cached products and restores the cached analysis
  // with the local compiler options; returns the start time of the restored compilation.
  private def restore(
    artifacts: CompilationCacheArtifacts,
    binaryAnalysis: Boolean,
    localScalacOptions: Seq[String],
    localJavacOptions: Seq[String],
    optionsConverter: OptionCodec,
    converter: FileConverter,
    classDirectory: File,
    analysis: File
  ): Option[Long] = {
    // Passing !binaryAnalysis selects text storage when binary analysis is turned off, matching
    // how the local build reads the analysis file.
    val mkStore = (file: File) => MixedAnalyzingCompiler.staticCachedStore(file.toPath, !binaryAnalysis)
    // Products are cleared even when the entry has no products jar, so the class directory then
    // holds only what the cache supplied.
    classDirectory.globRecursive(classFileFilter).get().foreach(file => IO.delete(file))
    if (BuildCache2.isNonEmptyFile(artifacts.compilationProducts)) IO.unzip(artifacts.compilationProducts, classDirectory, nameFilter)
    var lastCompilationStartTime: Option[Long] = Option.empty
    // All three files are needed to rebuild the analysis; otherwise the products stay unpacked but
    // the result is None.
    if (artifacts.compileAnalysis.exists() && artifacts.scalacOptions.exists() && artifacts.javacOptions.exists()) {
      // Every step yields a Try, so a parse or decode failure in any file skips the analysis
      // restore and leaves the result None.
      for {
        scalacOptionsJs <- Parser.parseFromFile(artifacts.scalacOptions)
        plainScalacOptions <- Converter.fromJson[Seq[Seq[Token]]](scalacOptionsJs)(seqFormat(seqFormat(TokenJsonFormat)))
        // The stored setup gets options rendered for this build instead of the tokens as cached,
        // so the next compilation compares against local settings.
        scalacOptions = optionsConverter.render(plainScalacOptions, localScalacOptions)
        javacOptionsJs <- Parser.parseFromFile(artifacts.javacOptions)
        plainJavacOptions <- Converter.fromJson[Seq[Seq[Token]]](javacOptionsJs)(seqFormat(seqFormat(TokenJsonFormat)))
        javacOptions = optionsConverter.render(plainJavacOptions, localJavacOptions)
      } {
        val store = mkStore(artifacts.compileAnalysis)
        val targetStore = mkStore(analysis)
        // An unreadable or empty cached analysis leaves the target file untouched and the result
        // None.
        store.get().ifPresent { contents =>
          val compileAnalysis = contents.getAnalysis
          val miniSetup = contents.getMiniSetup
          targetStore.set(
            AnalysisContents.create(
              compileAnalysis,
              miniSetup.withOptions(
                miniSetup.options
                  .withJavacOptions(javacOptions.toArray)
                  .withScalacOptions(scalacOptions.toArray)
              )
            )
          )
          // Products are stamped by their modification time: the restored files take the times
          // the analysis recorded, so incremental compilation sees them unchanged.
          compileAnalysis.readStamps.getAllProductStamps.asScala.foreach { case (product, stamp) =>
            stamp.getLastModified.ifPresent(time => converter.toPath(product).toFile.setLastModified(time))
          }
          // This start time is what maybePushTask compares against the newest compilation after
          // compileIncremental.
          lastCompilationStartTime = lastCompilationStart(compileAnalysis)
        }
      }
    }
    lastCompilationStartTime
  }

  // A zip holds at least one entry: without files to pack, the artifact is an empty file.
  private def zipOrEmpty(files: Seq[(File, String)], zip: File): File = {
    // Removing the old zip first means an empty input leaves a zero-length file, which the pull
    // side treats as nothing to restore.
    IO.delete(zip)
    if (files.isEmpty) IO.touch(zip) else IO.zip(files, zip, None)
    zip
  }

  /**
   * Gives every artifact slot a file to store: the real one when present, else an empty
   * placeholder that the pull skips.
   */
  private def existingOrEmpty(file: File, empty: File): File =
    if (file.exists()) file
    else {
      IO.touch(empty)
      empty
    }

  /**
   * Its Nothing type lets the failure stand in any branch, whatever type that branch must return.
   */
  private def compilationSettingsNotDefined: Nothing =
    throw new MessageOnlyException(
      "Compilation settings are not defined in this configuration. Please refer to sbt documentation at https://www.scala-sbt.org/1.x/docs/Custom-Dependency-Configuration.html to complete the configuration."
    )

  // A class file together with the sibling files emitted by Scala 3, Scala.js and Scala Native,
  // each paired with its path relative to the class directory.
  private def productFiles(
    platform: TargetPlatform,
    classDirectory: File,
    product: VirtualFileRef,
    converter: FileConverter
  ): Seq[(File, String)] = {
    // For Foo.class in a Scala 3 build on Scala.js this gathers Foo.class, Foo.tasty and
    // Foo.sjsir, each paired with its path relative to the class directory.
    val path = converter.toPath(product)
    val baseName = path.getFileName.toString.stripSuffix(".class")
    val files = Buffer(path.toFile)
    if (platform.isScala3) files += path.resolveSibling(s"$baseName.tasty").toFile
    if (platform.isJS) files += path.resolveSibling(s"$baseName.sjsir").toFile
    if (platform.isNative) files += path.resolveSibling(s"$baseName.nir").toFile
    // Siblings that do not exist are dropped, and so is any file that relativize cannot place
    // under the class directory.
    files.flatMap { file =>
      if (file.exists()) IO.relativize(classDirectory, file).map(file -> _)
      else None
    }
  }

  /**
   * When the tokens cannot be converted to JSON, nothing is written to the output file.
   */
  private def writeOptions(tokens: Seq[Seq[Token]], output: File): Unit =
    Converter
      .toJson[Seq[Seq[Token]]](tokens)(seqFormat(seqFormat(TokenJsonFormat)))
      .foreach(json => IO.write(output, CompactPrinter(json)))

}
