/*
 * Gives sbt tasks, projects and builds stable identities and numeric ids for a build scan, and
 * emits each build and project id event the first time it is assigned. A Task becomes a
 * TaskMetadata through the lazily created TaskMetadataFactory, which records the task's info, its
 * identity hash and the current reload count. TaskHasher then turns that metadata into a
 * HashableTask and caches it in taskCache. The ids object numbers these HashableTasks through
 * taskIdCache, and scopedKeysData later turns every numbered task into a scope and name ordered by
 * id. Build and project ids have their own caches, and registerProjects must run on the worker
 * thread.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import java.io.File
import java.net.URI
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

import com.torronix.develocity.agent.sbt.internal.listeners.WorkerActor
import com.torronix.scan.eventmodel.sbt.task.SbtReference_1_0
import com.torronix.scan.eventmodel.sbt.task.SbtScope_1_0
import com.torronix.scan.eventmodel.sbt.task.SbtScopedKeysData_1_0
import com.torronix.scan.eventmodel.sbt.task.SbtScopedKey_1_0
import com.torronix.scan.eventmodel.sbt.{SbtBuildId_2_0, SbtProjectId_2_0}
import com.torronix.scan.plugin.internal.events.EventEmitter
import com.torronix.scan.plugin.internal.events.time.EventTimestamp
import com.torronix.scan.plugin.internal.ids.{Assignment, IdCacheFactory, ScopeSpec, SpecElement}
import com.torronix.scan.plugin.internal.worker.Worker
import sbt.internal.util.AttributeKey
import sbt.util.Logger
import sbt.{BuildRef, Def, Info, Keys, ProjectRef, Reference, ResolvedProject, Scope, Select, Task, This, Zero}

import scala.collection.JavaConverters._

/**
 * The tasks, projects and builds of the build scan and their ids. Each task is known by its scoped
 * key, else by a name, else through the task that depends on it or that it hands on to.
 *
 * @param reloadCount tells task engine runs apart, so that tasks of two runs never share metadata
 */
class TaskGraph(reloadCount: () => Int, buildRoot: URI, localBases: Map[URI, File], logger: Logger, eventSink: EventEmitter, fileRefFactory: FileRefResolver) {
  /**
   * Both fields are created lazily under double-checked locking; volatile makes an instance
   * published by one thread visible to the others.
   */
  @volatile private var metadataFactory: TaskMetadataFactory = _
  @volatile private var taskHasher: TaskGraph#TaskHasher = _
  private val projectIdCache = IdCacheFactory.create[HashableProjectRef]()
  private val buildIdCache = IdCacheFactory.create[HashableBuildRef]()
  private val taskIdCache = IdCacheFactory.create[TaskGraph#HashableTask]()
  /** A task's metadata to the metadata of the task that depends on it (the first to register). */
  val dependents = new ConcurrentHashMap[TaskGraph#TaskMetadata, TaskGraph#TaskMetadata]
  /** A task's metadata to the metadata of the task that handed on to it. */
  val successors = new ConcurrentHashMap[TaskGraph#TaskMetadata, TaskGraph#TaskMetadata]
  /**
   * TaskMetadata equality covers info, taskHash and generation, so the same task within one run
   * hits one entry, while a reload gives it a new generation and a new entry.
   */
  private val taskCache = new ConcurrentHashMap[TaskGraph#TaskMetadata, TaskGraph#HashableTask]

  object metadata {
    /**
     * Builds a fresh TaskMetadata on each call; two calls are equal only for the same Task object
     * under the same reload count.
     */
    def of(task: Task[_]): TaskGraph#TaskMetadata = getMetadataFactory.createMetadata(task)
  }

  object keys {
    def of(task: Task[_]): TaskGraph#HashableTask = getTaskHasher.resolveTask(task)
  }

  object tasks {
    /**
     * Not cached, but ScopedTask is a case class, so two wraps of the same key are equal and share
     * an id.
     */
    def taskOf(scopedKey: Def.ScopedKey[_]): TaskGraph#HashableTask = getTaskHasher.wrapScopedKey(scopedKey)
  }

  /**
   * Task ids, given in the order tasks are first seen.
   */
  object ids {
    /**
     * Only obtain exposes whether the id is new; idOf and knownId call the same register method,
     * so they behave alike.
     */
    def obtain(task: TaskGraph#HashableTask): Assignment = taskIdCache.assign(task)

    def idOf(task: TaskGraph#HashableTask): Long = taskIdCache.register(task)

    /** The id of a task named by a failure; a task seen only there gets its id now. */
    def knownId(task: TaskGraph#HashableTask): Long = taskIdCache.register(task)

    def isRegistered(task: TaskGraph#HashableTask): Boolean = taskIdCache.contains(task)
  }

  private def getMetadataFactory = {
    // The unlocked null check skips the lock once the factory exists.
    if (metadataFactory == null) initMetadataFactory()
    metadataFactory
  }

  private def getTaskHasher = {
    if (taskHasher == null) initTaskHasher()
    taskHasher
  }

  def registerProjects(info: WorkerActor.Info, allProjects: Seq[(ResolvedProject, ProjectRef)]): Unit = {
    // The worker thread is recognised only by its name prefix; any other thread fails with
    // IllegalArgumentException.
    require(Thread.currentThread.getName.startsWith(Worker.ThreadNamePrefix), "This code needs to run on the worker thread since it calls the event sink.")
    val timestamp = info.timestamp
    // Only the ProjectRef is used; projects already seen emit no event again.
    for ((_, projectRef) <- allProjects) {
      projectId(timestamp, projectRef)
    }

  }

  private def getBuildId(buildRef: BuildRef) = resolveBuildId(buildRef.build)

  private def resolveBuildId(build: URI) = {
    val path = resolveBuildPath(build)
    // The key is the file ref of the resolved path, so two URIs that resolve to the same directory
    // share one build id.
    HashableBuildRef(fileRefFactory.create(path.toFile))
  }

  private def getProjectId(projectRef: ProjectRef) = {
    val path = resolveBuildPath(projectRef.build)
    HashableProjectRef(fileRefFactory.create(path.toFile), projectRef.project)
  }

  private def resolveBuildPath(build: URI) = {
    if ("file" == build.getScheme) {
      // A file URI points at the build's location itself
      Paths.get(build)
    }
    else { // Other URIs are looked up among the known local build bases
      // An unknown non-file URI falls back to the root build with a warning, so it shares the
      // root's id.
      localBases.get(build).map(_.toPath).getOrElse {
        // Unknown build URI: fall back to the root build
        logger.warn("No build unit matches URI '" + build + "'.")
        Paths.get(buildRoot)
      }
    }
  }

  private def applyScope(spec: ScopeSpec, scope: Scope): Unit = {
    // Axes are appended in the order project, config, task; Select gives its value, Zero gives
    // "Zero" and This gives "This". For example, Compile with no task appends the project parts,
    // then "compile", then "Zero".
    scope.project.fold(applyReference(spec, _), spec.append("Zero"), spec.append("This"))
    scope.config.fold(configKey => spec.append(configKey.name), spec.append("Zero"), spec.append("This"))
    scope.task.fold(key => spec.append(key.label), spec.append("Zero"), spec.append("This"))
  }

  private def applyReference(spec: ScopeSpec, ref: Reference): Unit = {
    ref match {
      case projectRef: ProjectRef => getProjectId(projectRef).appendTo(spec)
      case buildRef: BuildRef => getBuildId(buildRef).appendTo(spec)
      // Other reference kinds append nothing for the project axis.
      case _ =>
    }
  }

  /**
   * Gives None until at least one task has an id.
   */
  def scopedKeysData(ts: EventTimestamp): Option[SbtScopedKeysData_1_0] = if (!taskIdCache.isEmpty) Some(buildScopedKeysData(ts))
  else None

  /**
   * The id of the project, emitting its id event (and its build's) the first time.
   */
  def projectId(ts: EventTimestamp, projectRef: ProjectRef): Long = {
    // The build id is recorded first so that its event precedes the project event that refers to
    // it.
    val buildId = recordBuildId(ts, projectRef.build)
    val projectIdRef = getProjectId(projectRef)
    val assignment = projectIdCache.assign(projectIdRef)
    if (assignment.isNew) eventSink.emit(ts, new SbtProjectId_2_0(assignment.id, buildId, projectIdRef.project))
    assignment.id
  }

  private def recordBuildId(ts: EventTimestamp, build: URI) = {
    val buildIdRef: HashableBuildRef = resolveBuildId(build)
    val assignment = buildIdCache.assign(buildIdRef)
    if (assignment.isNew) eventSink.emit(ts, new SbtBuildId_2_0(assignment.id, buildIdRef.build.value))
    assignment.id
  }

  private def buildScopedKeysData(ts: EventTimestamp) = {
    // The TreeMap orders the entries by task id.
    val map = new java.util.TreeMap[java.lang.Long, SbtScopedKey_1_0]
    for ((task, id) <- taskIdCache.asMap.asScala) {
      // Describing a task may emit build or project id events for scopes not seen before.
      val (scope, name) = getTaskHasher.describeTask(ts, task)
      map.put(id, new SbtScopedKey_1_0(scope, name))
    }
    new SbtScopedKeysData_1_0(map)
  }

  private def initMetadataFactory(): Unit = {
    // Both init methods lock the TaskGraph instance itself.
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
    def scopedKey: Option[Def.ScopedKey[_]]
    def scope: Option[Scope]
  }

  class TaskHasher private[buildscan]() {
    private[buildscan] val testTaskKeys: Set[AttributeKey[_]] = Set(Keys.executeTests.key, Keys.testOnly.key, Keys.testQuick.key)

    private[buildscan] def resolveTask(task: Task[_]) = resolveMetadata(getMetadataFactory.createMetadata(task))

    private[buildscan] def resolveMetadata(meta: TaskGraph#TaskMetadata) = {
      // With get followed by putIfAbsent, two racing threads may both create a value; the map
      // keeps the first one stored, but each call returns the value it created itself.
      val cached: TaskGraph#HashableTask = taskCache.get(meta)
      if (cached == null) {
        val created = createTask(meta)
        taskCache.putIfAbsent(meta, created)
        created
      }
      else cached
    }

    private[buildscan] def wrapScopedKey(scopedKey: Def.ScopedKey[_]): HashableTask = ScopedTask(scopedKey)

    private[buildscan] def describeTask(ts: EventTimestamp, hashableTask: TaskGraph#HashableTask): (SbtScope_1_0, String) = hashableTask match {
      // Named tasks carry no scope, so the scope is null.
      case namedTask: NamedTask =>
        (null, namedTask.name)
      case scopedTask: ScopedTask =>
        val key = scopedTask.key
        (toSbtScope(ts, key.scope), key.key.label)
    }

    /**
     * Tried in order: the info name, then the task definition key, then the identity of the
     * dependent or successor, then an anonymous name. An unnamed task whose dependent is
     * registered resolves to the dependent's HashableTask and so shares its id.
     */
    private def createTask(meta: TaskGraph#TaskMetadata): TaskGraph#HashableTask = lookupNamedTask(meta).orElse(lookupScopedTask(meta)).orElse(lookupCachedTask(meta)).getOrElse(createAnonymousTask(meta))

    private def toSbtScope(ts: EventTimestamp, scope: Scope) = {
      val reference: SbtReference_1_0 = scope.project match {
        case Select(ref) =>
          ref match {
            case buildRef: BuildRef => SbtReference_1_0.BUILD
            case projectRef: ProjectRef => SbtReference_1_0.PROJECT
            case _ => unresolvedScope("project", scope)
          }
        // A Zero project axis counts as the build, with a null reference id.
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
        // An unresolved This axis throws IllegalStateException instead of producing a scope.
        case This => unresolvedScope("config", scope)
      }
      val taskName: String = scope.task match {
        case Select(key) => key.label
        case Zero => null
        case This => unresolvedScope("task", scope)
      }
      new SbtScope_1_0(reference, referenceId, configName, taskName)
    }

    private def buildRefId(buildRef: BuildRef, ts: EventTimestamp) = {
      val buildIdRef: HashableBuildRef = getBuildId(buildRef)
      // Records the build first if it is missing, emitting its event, so that idOf finds an id.
      if (!buildIdCache.contains(buildIdRef)) recordBuildId(ts, buildRef.build)
      buildIdCache.idOf(buildIdRef)
    }

    private def projectRefId(projectRef: ProjectRef, ts: EventTimestamp) = {
      val projectIdRef: HashableProjectRef = getProjectId(projectRef)
      if (!projectIdCache.contains(projectIdRef)) projectId(ts, projectRef)
      projectIdCache.idOf(projectIdRef)
    }

    private def unresolvedScope(name: String, scope: Scope) = throw new IllegalStateException("Unexpected unresolved " + name + " scope: " + scope)

    private def lookupNamedTask(meta: TaskGraph#TaskMetadata) = meta.getTaskName.map(NamedTask)

    private def lookupScopedTask(meta: TaskGraph#TaskMetadata) = meta.getTaskDefinitionKey.map(ScopedTask)

    /**
     * The dependent is checked before the successor, and resolveMetadata can follow these links
     * through several levels.
     */
    private def lookupCachedTask(meta: TaskGraph#TaskMetadata) = Option(dependents.get(meta)).orElse(Option(successors.get(meta))).map(getTaskHasher.resolveMetadata)

    /**
     * For example, a task hash of 1b6d3586 gives "<anon-1b6d3586>".
     */
    private def createAnonymousTask(meta: TaskGraph#TaskMetadata) = NamedTask(meta.getAnonymousName)

    private case class NamedTask(name: String) extends HashableTask {
      override def scopedKey: Option[Def.ScopedKey[_]] = None
      override def scope: Option[Scope] = None

      override def appendTo(spec: ScopeSpec): Unit = spec.append(name)
    }

    private case class ScopedTask(key: Def.ScopedKey[_]) extends HashableTask {
      override def scopedKey: Option[Def.ScopedKey[_]] = Some(key)
      /**
       * Only the test task keys selected on a project and a configuration yield a scope; every
       * other key yields None.
       */
      override def scope: Option[Scope] = {
        val scope = if (key != null) key.scope else null
        if(scope != null) {
          (scope.project, scope.config) match {
            // Test tasks selected on a project and configuration get their task axis reset to Zero
            case (Select(_: ProjectRef), Select(configRef)) if configRef != null && getTaskHasher.testTaskKeys.contains(key.key) =>
              Some(scope.copy(task = Zero))
            case _ => None
          }
        } else {
          None
        }
      }

      override def appendTo(spec: ScopeSpec): Unit = {
        // The key label comes first, then the three scope axes.
        spec.append(key.key.label)
        applyScope(spec, key.scope)
      }
    }

  }

  /**
   * The generation holds reloadCount at creation, so the same Task in two runs gives unequal
   * metadata.
   */
  case class TaskMetadata(info: Info[_], taskHash: String, generation: Int) {
    /** The task that depends on this one, once it registered. */
    def dependent: Option[TaskGraph#TaskMetadata] = Option(dependents.get(this))

    def getTaskName = info.name

    def getTaskDefinitionKey: Option[Def.ScopedKey[_]] = info.get(Keys.taskDefinitionKey)

    def getAnonymousName = "<anon-" + taskHash + ">"

    /**
     * hashCode uses only info while equality compares all three fields, which stays consistent:
     * metadata that differs only in hash or generation shares a bucket but remains distinct.
     */
    override def hashCode: Int = info.hashCode
  }

  class TaskMetadataFactory private[buildscan]() {
    /**
     * reloadCount is read anew for each metadata.
     */
    private[buildscan] def newMetadata(info: Info[_], taskHash: String) = new TaskMetadata(info, taskHash, reloadCount())

    /**
     * The identity hash, in hex, tells distinct Task objects apart, though identity hashes are not
     * guaranteed unique.
     */
    private[buildscan] def createMetadata(task: Task[_]) = newMetadata(task.info, Integer.toHexString(System.identityHashCode(task)))
  }

}
