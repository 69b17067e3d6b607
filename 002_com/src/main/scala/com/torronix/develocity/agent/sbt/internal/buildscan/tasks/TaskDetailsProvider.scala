/*
 * Builds the build-scan details record for one sbt scoped key from precomputed build-structure
 * maps. detailsFor resolves the scope that defines the key and reads source positions from its
 * compiled settings. It takes dependencies and dependents from the flattened and reversed graphs,
 * adds the delegate scopes, and maps each key set to numeric ids through the task graph.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan.tasks

import java.nio.file.Paths

import com.torronix.develocity.agent.sbt.internal.buildscan.{FileRefResolver, TaskGraph}
import com.torronix.develocity.agent.sbt.internal.buildscan.tasks.TaskDetailsProviders.getDefaultLimit
import com.torronix.scan.eventmodel.sbt.file.SbtFileRefRootType_1.SOURCE
import com.torronix.scan.eventmodel.sbt.file.SbtFileRef_1_0
import com.torronix.scan.eventmodel.sbt.task.{SbtSourcePosition_1_0, SbtSourceRef_1_0, SbtTaskDetails_1_0}
import sbt.internal.util.{AttributeKey, FilePosition, ScopedKeyDependencies, Settings, SourcePosition}
import sbt.Scope
import sbt.Def.{Compiled, Flattened, ScopedKey}
import sbt.util.Logger

import scala.collection.JavaConverters._
import scala.util.control.NonFatal

/**
 * Describes a task for the build scan: its description, where it is defined, and the ids of the
 * keys it depends on, that depend on it, it delegates to, and of its other scopes.
 */
private[sbt] class TaskDetailsProvider(settings: Settings[Scope],
                                      compiledMap: Map[ScopedKey[_], Compiled[_]],
                                      delegates: Scope => Seq[Scope],
                                      logger: Logger,
                                      flattened: Map[ScopedKey[_], Flattened],
                                      scopesByKey: Map[AttributeKey[_], Iterable[ScopedKey[_]]],
                                      reversed: Map[ScopedKey[_], Iterable[ScopedKey[_]]],
                                      fileRefFactory: FileRefResolver,
                                      taskGraph: TaskGraph) {

  def detailsFor(scopedKey: ScopedKey[_]): Option[SbtTaskDetails_1_0] = {
    try {
      val scope = scopedKey.scope
      val key = scopedKey.key

      // When no scope in the delegation chain defines the key, the requested key itself is treated
      // as the defining one.
      val definingScoped = settings.definingScope(scope, key).map(s => ScopedKey(s, key)).getOrElse(scopedKey)

      val sourceRef = compiledMap.get(definingScoped).flatMap { c =>
        val sourcePositions = c.settings.flatMap(s => toSourcePositions(s.pos))
        if (sourcePositions.nonEmpty) {
          // The flag is true only when every setting yielded a file position, e.g. three settings
          // with two file positions give false; duplicates are dropped from the list but not from
          // that count.
          Some(new SbtSourceRef_1_0(sourcePositions.distinct.asJava, sourcePositions.size == c.settings.size))
        }
        else {
          None
        }
      }

      //The same key in the other scopes it is defined in
      val configurations: Iterable[ScopedKey[_]] = scopesByKey.get(key).map(_.filter(k => sameScope(scope, k))).getOrElse(Iterable.empty)

      // These are the dependencies after local keys are flattened away, and the set is empty when
      // the key is absent from the flattened map.
      val dependencies: Set[ScopedKey[_]] = flattened.get(scopedKey).map(_.dependencies.toSet).getOrElse(Set.empty)

      val directDependencies: Seq[ScopedKey[_]] = ScopedKeyDependencies.dependenciesOf(compiledMap, definingScoped)

      // Keeps only those dependents of the requested key whose own compiled dependencies name the
      // defining key directly.
      val transitiveDependencies = reversed.getOrElse(scopedKey, Iterable.empty).filter(r => isDependentOn(definingScoped, r)).toSet

      Some(new SbtTaskDetails_1_0(key.description.orNull,
        sourceRef.orNull,
        toIdList(dependencies),
        toIdList(directDependencies),
        toIdList(reversed.getOrElse(scopedKey, Iterable.empty)),
        toIdList(transitiveDependencies),
        toIdList(scopedKeysFor(scopedKey), omitEmpty = false, sort = false), //Keep the order of the delegates
        toIdList(configurations, limit = getDefaultLimit)
      ))
    } catch {
      // Any non-fatal failure while gathering details drops the whole record rather than returning
      // a partial one.
      case NonFatal(_) =>
        logger.debug(s"Unable to discover ${scopedKey} task details")
        None
    }
  }

  private def toSourcePositions(position: SourcePosition): List[SbtSourcePosition_1_0] = {
    position match {
      case fp: FilePosition =>
        val path = Paths.get(fp.path)
        // Absolute paths go through the file reference resolver, while relative ones are recorded
        // as they are under the SOURCE root.
        val ref = if (path.isAbsolute) {
          fileRefFactory.create(path.toFile).value
        }
        else {
          new SbtFileRef_1_0(SOURCE, fp.path)
        }
        List(new SbtSourcePosition_1_0(ref, fp.startLine))
      // Positions without a file contribute nothing, which also makes the completeness flag in
      // detailsFor false.
      case _ => List.empty
    }
  }

  //True when k lies in a scope other than the given one
  private def sameScope(scope: Scope, k: ScopedKey[_]) = {
    k.scope != scope
  }

  private def isDependentOn(definingScoped: ScopedKey[_], r: ScopedKey[_]) = {
    ScopedKeyDependencies.dependenciesOf(compiledMap, r).contains(definingScoped)
  }

  /**
   * Returns null instead of an empty list when omitEmpty is set, so absent sections stay null in
   * the record. Ids are sorted before the limit is taken, so a limit of 10 keeps the ten smallest
   * ids.
   */
  private def toIdList(keys: Iterable[ScopedKey[_]], omitEmpty: Boolean = true, sort: Boolean = true, limit: Option[Int] = None) = {
    if (omitEmpty && keys.isEmpty) {
      null
    }
    else {
      val result = keys.map(keyId).toList.map(Long.box)
      val sortOrKeep = if (sort) {
        result.sorted
      }
      else {
        result
      }
      val limited = limit.map(takeFirst(sortOrKeep, _)).getOrElse(sortOrKeep)
      limited.asJava
    }
  }

  private def takeFirst[A](result: scala.List[A], n: Int) = {
    result.take(n)
  }

  /**
   * Maps a key to its task in the task graph and then to that task's numeric id.
   */
  private def keyId(sk: ScopedKey[_]) = taskGraph.ids.idOf(taskGraph.tasks.taskOf(sk))

  /**
   * Pairs the same attribute key with each scope the delegates function yields for its scope, in
   * that order.
   */
  private def scopedKeysFor(scopedKey: ScopedKey[_]): scala.Seq[ScopedKey[_]] = {
    delegates(scopedKey.scope).map(d => ScopedKey(d, scopedKey.key))
  }
}
