package com.torronix.develocity.agent.sbt.internal.model

import java.io.File
import java.net.URI
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

import com.torronix.develocity.agent.sbt.internal.listeners.WorkerActor
import com.torronix.scan.eventmodel.sbt.file.SbtFileRef_1_0
import com.torronix.scan.eventmodel.sbt.task.SbtReference_1_0
import com.torronix.scan.eventmodel.sbt.task.SbtScope_1_0
import com.torronix.scan.eventmodel.sbt.task.SbtScopedKeysData_1_0
import com.torronix.scan.eventmodel.sbt.task.SbtScopedKey_1_0
import com.torronix.scan.eventmodel.sbt.{SbtBuildId_2_0, SbtProjectId_2_0}
import com.torronix.scan.plugin.internal.events.EventSink
import com.torronix.scan.plugin.internal.events.time.BuildTimestamp
import com.torronix.scan.plugin.internal.ids.{IdCacheFactory, ScopeSpec, SpecElement}
import sbt.internal.util.AttributeKey
import sbt.util.Logger
import sbt.{BuildRef, Def, Info, Keys, ProjectRef, Reference, ResolvedProject, Scope, Select, Task, This, Zero}

import scala.collection.JavaConverters._

class SbtBuildCache private[model](private val buildRoot: URI, private val localBases: Map[URI, File], private val logger: Logger, private val eventSink: EventSink, private val fileRefFactory: FileRefFactory) {
  /**
   * Both fields start as null and are created on first use by the synchronized init methods.
   * Volatile makes the assigned instance visible to threads that skip the lock.
   */
  @volatile private var metadataFactory: TaskMetadataFactory = _
  @volatile private var taskHasher: SbtBuildCache#TaskHasher = _
  private[model] val projectIdCache = IdCacheFactory.create[ProjectIdRef]()
  private[model] val buildIdCache = IdCacheFactory.create[BuildIdRef]()
  private[model] val taskIdCache = IdCacheFactory.create[SbtBuildCache#HashableTask]()
  private[model] val metadataCache = new ConcurrentHashMap[SbtBuildCache#TaskMetadata, SbtBuildCache#TaskMetadata]
  private[model] val reverseMetadataCache = new ConcurrentHashMap[SbtBuildCache#TaskMetadata, SbtBuildCache#TaskMetadata]
  private[model] val taskCache = new ConcurrentHashMap[SbtBuildCache#TaskMetadata, SbtBuildCache#HashableTask]

  private[model] def getMetadataFactory = {
    if (metadataFactory == null) initMetadataFactory()
    metadataFactory
  }

  private[model] def getTaskHasher = {
    if (taskHasher == null) initTaskHasher()
    taskHasher
  }

  private[model] def registerProjects(info: WorkerActor.Info, allProjects: Seq[(ResolvedProject, ProjectRef)]): Unit = {
    // Emitting ID events is only allowed on the worker thread. This check fails fast when the
    // method is called from any other thread.
    require(Thread.currentThread.getName.startsWith("gradle-enterprise-worker-"), "This code needs to run on the worker thread since it calls the event sink.")
    val timestamp = info.timestamp
    for ((_, projectRef) <- allProjects) {
      recordProjectId(timestamp, projectRef)
    }

  }

  private[model] def getBuildId(buildRef: BuildRef) = resolveBuildId(buildRef.build)

  private[model] def resolveBuildId(build: URI) = {
    val path = resolveBuildPath(build)
    BuildIdRef(fileRefFactory.create(path))
  }

  private[model] def getProjectId(projectRef: ProjectRef) = {
    val path = resolveBuildPath(projectRef.build)
    ProjectIdRef(fileRefFactory.create(path), projectRef.project)
  }

  private def resolveBuildPath(build: URI) = {
    if ("file" == build.getScheme) {
      // A file URI points at the build's location itself
      Paths.get(build)
    }
    else { // Other URIs are looked up among the known local build bases
      // A URI that is not a file URI and is not in localBases logs a warning and resolves to the
      // root build.
      localBases.get(build).map(_.toPath).getOrElse {
        // Unknown build URI: fall back to the root build
        logger.warn("No build unit matches URI '" + build + "'.")
        Paths.get(buildRoot)
      }
    }
  }

  private def applyScope(spec: ScopeSpec, scope: Scope): Unit = {
    // Zero and This are written as literal names, so the axes stay distinct. They are appended in
    // the order project, config, task.
    scope.project.fold(applyReference(spec, _), spec.append("Zero"), spec.append("This"))
    scope.config.fold(configKey => spec.append(configKey.name), spec.append("Zero"), spec.append("This"))
    scope.task.fold(key => spec.append(key.label), spec.append("Zero"), spec.append("This"))
  }

  private def applyReference(spec: ScopeSpec, ref: Reference): Unit = {
    ref match {
      case projectRef: ProjectRef => getProjectId(projectRef).appendTo(spec)
      case buildRef: BuildRef => getBuildId(buildRef).appendTo(spec)
      // Other reference kinds add nothing to the spec.
      case _ =>
    }
  }

  /**
   * This returns None when no task has been given an ID, so an empty keys event is never built.
   */
  private[model] def getScopedKeysData(ts: BuildTimestamp) = if (!taskIdCache.isEmpty) Some(buildScopedKeysData(ts))
  else None

  private[model] def recordProjectId(ts: BuildTimestamp, projectRef: ProjectRef) = {
    val buildId = recordBuildId(ts, projectRef.build)
    val projectIdRef = getProjectId(projectRef)
    val assignment = projectIdCache.assign(projectIdRef)
    // The ID event is emitted only on first assignment, so a repeated call returns the same ID
    // without emitting a duplicate event.
    if (assignment.isNew) eventSink.emit(ts, new SbtProjectId_2_0(assignment.id, buildId, projectIdRef.project))
    assignment.id
  }

  private[model] def recordBuildId(ts: BuildTimestamp, build: URI) = {
    val buildIdRef: BuildIdRef = resolveBuildId(build)
    val assignment = buildIdCache.assign(buildIdRef)
    if (assignment.isNew) eventSink.emit(ts, new SbtBuildId_2_0(assignment.id, buildIdRef.fileRef.get.asInstanceOf[SbtFileRef_1_0]))
    assignment.id
  }

  private def buildScopedKeysData(ts: BuildTimestamp) = {
    // The TreeMap orders the scoped keys by ascending task ID.
    val map = new java.util.TreeMap[java.lang.Long, SbtScopedKey_1_0]
    for ((task, id) <- taskIdCache.asMap.asScala) {
      val (scope, name) = getTaskHasher.describeTask(ts, task)
      map.put(id, new SbtScopedKey_1_0(scope, name))
    }
    new SbtScopedKeysData_1_0(map)
  }

  private def initMetadataFactory(): Unit = {
    // This is double-checked locking: the second null test inside the lock stops two racing
    // callers from each creating an instance.
    this.synchronized {
      if (metadataFactory == null) metadataFactory = new TaskMetadataFactory()
    }
  }

  private def initTaskHasher(): Unit = {
    this.synchronized {
      if (taskHasher == null) taskHasher = new TaskHasher()
    }
  }

  trait HashableTask extends SpecElement {
    def getScopedKey: Option[Def.ScopedKey[_]]
    def getScope: Option[Scope]
  }

  class TaskHasher private[model]() {
    private[model] val testTaskKeys: Set[AttributeKey[_]] = Set(Keys.executeTests.key, Keys.testOnly.key, Keys.testQuick.key)

    private[model] def resolveTask(task: Task[_]) = resolveMetadata(getMetadataFactory.createMetadata(task))

    private[model] def resolveMetadata(meta: SbtBuildCache#TaskMetadata) = {
      val cached: SbtBuildCache#HashableTask = taskCache.get(meta)
      if (cached == null) {
        val created = createTask(meta)
        // If another thread stored a task for this metadata first, that stored value is kept. This
        // caller still returns its own instance.
        taskCache.putIfAbsent(meta, created)
        created
      }
      else cached
    }

    private[model] def wrapScopedKey(scopedKey: Def.ScopedKey[_]): HashableTask = ScopedTask(scopedKey)

    /**
     * Any other HashableTask implementation falls through to a MatchError.
     */
    private[model] def describeTask(ts: BuildTimestamp, hashableTask: SbtBuildCache#HashableTask): (SbtScope_1_0, String) = hashableTask match {
      case namedTask: NamedTask =>
        (null, namedTask.name)
      case scopedTask: ScopedTask =>
        val key = scopedTask.scopedKey
        (toSbtScope(ts, key.scope), key.key.label)
    }

    /**
     * The lookup order matters. An explicit task name wins, then the task definition key, then
     * metadata linked through either metadata cache, and only then an anonymous name.
     */
    private def createTask(meta: SbtBuildCache#TaskMetadata): SbtBuildCache#HashableTask = lookupNamedTask(meta).orElse(lookupScopedTask(meta)).orElse(lookupCachedTask(meta)).getOrElse(createAnonymousTask(meta))

    private def toSbtScope(ts: BuildTimestamp, scope: Scope) = {
      val reference: SbtReference_1_0 = scope.project match {
        case Select(ref) =>
          ref match {
            case buildRef: BuildRef => SbtReference_1_0.BUILD
            case projectRef: ProjectRef => SbtReference_1_0.PROJECT
            case _ => unresolvedScope("project", scope)
          }
        // A Zero project axis counts as build-level, but it has no reference ID.
        case Zero => SbtReference_1_0.BUILD
        case _ => unresolvedScope("project", scope)
      }
      val referenceId: java.lang.Long = scope.project match {
        case Select(ref) =>
          ref match {
            case buildRef: BuildRef => buildRefId(buildRef, ts)
            case projectRef: ProjectRef => projectRefId(projectRef, ts)
            case _ => null
          }
        case _ => null
      }
      val configName: String = scope.config match {
        case Select(configKey) => configKey.name
        case Zero => null
        case This => unresolvedScope("config", scope)
      }
      val taskName: String = scope.task match {
        case Select(key) => key.label
        case Zero => null
        case This => unresolvedScope("task", scope)
      }
      new SbtScope_1_0(reference, referenceId, configName, taskName)
    }

    private def buildRefId(buildRef: BuildRef, ts: BuildTimestamp) = {
      val buildIdRef: BuildIdRef = getBuildId(buildRef)
      // The build is recorded and its event emitted before the lookup, so idOf always finds an ID
      // that has already been announced.
      if (!buildIdCache.contains(buildIdRef)) recordBuildId(ts, buildRef.build)
      buildIdCache.idOf(buildIdRef)
    }

    private def projectRefId(projectRef: ProjectRef, ts: BuildTimestamp) = {
      val projectIdRef: ProjectIdRef = getProjectId(projectRef)
      // The project is recorded and its event emitted before the lookup, so idOf always finds an
      // ID that has already been announced.
      if (!projectIdCache.contains(projectIdRef)) recordProjectId(ts, projectRef)
      projectIdCache.idOf(projectIdRef)
    }

    /**
     * Because this always throws, it fits any branch type of the scope matches.
     */
    private def unresolvedScope(name: String, scope: Scope) = throw new IllegalStateException("Unexpected unresolved " + name + " scope: " + scope)

    private def lookupNamedTask(meta: SbtBuildCache#TaskMetadata) = meta.getTaskName.map(NamedTask)

    private def lookupScopedTask(meta: SbtBuildCache#TaskMetadata) = meta.getTaskDefinitionKey.map(ScopedTask)

    /**
     * The linked metadata is resolved recursively through resolveMetadata, so it can itself hit a
     * name, key, cache link or anonymous fallback.
     */
    private def lookupCachedTask(meta: SbtBuildCache#TaskMetadata) = Option(metadataCache.get(meta)).orElse(Option(reverseMetadataCache.get(meta))).map(getTaskHasher.resolveMetadata)

    private def createAnonymousTask(meta: SbtBuildCache#TaskMetadata) = NamedTask(meta.getAnonymousName)

    private case class NamedTask(name: String) extends HashableTask {
      override def getScopedKey: Option[Def.ScopedKey[_]] = None
      override def getScope: Option[Scope] = None

      override def appendTo(spec: ScopeSpec): Unit = spec.append(name)
    }

    private case class ScopedTask(scopedKey: Def.ScopedKey[_]) extends HashableTask {
      override def getScopedKey: Option[Def.ScopedKey[_]] = Some(scopedKey)
      override def getScope: Option[Scope] = {
        val key = scopedKey
        // A null key or scope gives None instead of throwing.
        val scope = if (key != null) key.scope else null
        if(scope != null) {
          (scope.project, scope.config) match {
            // Test tasks selected on a project and configuration get their task axis reset to Zero
            case (Select(_: ProjectRef), Select(configRef)) if configRef != null && scope.task == Zero && getTaskHasher.testTaskKeys.contains(key.key) =>
              Some(scope.copy(task = Zero))
            case _ => None
          }
        } else {
          None
        }
      }

      override def appendTo(spec: ScopeSpec): Unit = {
        spec.append(scopedKey.key.label)
        applyScope(spec, scopedKey.scope)
      }
    }

  }

  case class TaskMetadata(info: Info[_], taskHash: String) {
    private[model] def getTaskName = info.name

    private[model] def getTaskDefinitionKey: Option[Def.ScopedKey[_]] = info.get(Keys.taskDefinitionKey)

    private[model] def getAnonymousName = "<anon-" + taskHash + ">"

    /**
     * Only info feeds the hash, while case-class equality also compares taskHash. Metadata with
     * the same info but different hashes share a bucket and stay separate keys.
     */
    override def hashCode: Int = info.hashCode
  }

  class TaskMetadataFactory private[model]() {
    private[model] def newMetadata(info: Info[_], taskHash: String) = new TaskMetadata(info, taskHash)

    /**
     * The task's identity hash is written in hex to tell apart task instances that share the same
     * info. For example, identityHashCode 255 gives taskHash "ff", so the anonymous name is
     * "<anon-ff>".
     */
    private[model] def createMetadata(task: Task[_]) = newMetadata(task.info, Integer.toHexString(System.identityHashCode(task)))
  }

}
