/*
 * Turns build-cache operation events from worker actors into scan events sent to the sink. When an
 * execution starts, the worker is resolved to a task and checked against the task graph, and the
 * operation details pick a handler. That handler is stored under its operation id and sends its
 * start event. Progress events go to the stored handler with the same identifier. When execution
 * finishes, the handler is removed and sends a finished event carrying either a recorded failure
 * id or the typed result. Handlers keep per-operation state between progress and finish, so an
 * operation's start must arrive before its progress and finish events, or those events are
 * dropped.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan.buildcache

import com.torronix.develocity.agent.sbt.internal.buildscan.TaskGraph
import com.torronix.develocity.agent.sbt.internal.buildscan.exceptions.ExceptionRecorder
import com.torronix.develocity.agent.sbt.internal.cache.{BuildCache2, LoadOperationDetails, StoreOperationDetails}
import com.torronix.develocity.agent.sbt.internal.listeners.{BuildCacheOperationExecutionFinished, BuildCacheOperationExecutionProgress, BuildCacheOperationExecutionStarted, BuildCacheOperationFinished, BuildCacheOperationProgress, BuildCacheOperationStarted, WorkerActor}
import com.torronix.enterprise.agent.buildcache.client.{LoadResult, StoreResult}
import com.torronix.scan.eventmodel.sbt.buildcache._
import com.torronix.scan.plugin.internal.events.BuildEventSink
import org.gradle.caching.internal.operations._
import org.gradle.internal.hash.HashCode
import org.gradle.internal.operations.OperationIdentifier
import sbt.Def.ScopedKey

import scala.collection.mutable

/**
 * The dataStore turns exceptions into numeric failure ids that finished events refer to. The
 * projectRefs graph decides which tasks are reported and supplies their numeric ids. The
 * resolveTask function maps the worker info of an event to the sbt key of the running task.
 */
class BuildCacheEventForwarder(dataStore: ExceptionRecorder, projectRefs: TaskGraph, sink: BuildEventSink, resolveTask: WorkerActor.Info => Option[ScopedKey[_]]) {

  /**
   * Live handlers keyed by operation id: an entry is added when execution starts and removed when
   * it finishes. Progress or finish events for ids not in the map are ignored.
   */
  private val handlers = mutable.Map[OperationIdentifier, OperationHandler]()

  /**
   * Operation-level start, execution progress and operation finish are ignored; only execution
   * start and finish, plus operation progress, drive the handlers.
   */
  def onOperationStarted(event: BuildCacheOperationStarted, info: WorkerActor.Info): Unit = ()

  def onExecutionStarted(event: BuildCacheOperationExecutionStarted, info: WorkerActor.Info): Unit = {
    // If no handler can be built, nothing is registered, so every later event for this operation
    // finds no entry and is dropped.
    createHandler(event, info).foreach(startAndRegister(event, info))
  }

  def onOperationProgress(event: BuildCacheOperationProgress, info: WorkerActor.Info): Unit = {
    // Progress is looked up by the event's own identifier, which must equal the descriptor id
    // registered at execution start to reach a handler.
    handlers.get(event.identifier).foreach(dispatchProgress(event, info))
  }

  def onExecutionProgress(event: BuildCacheOperationExecutionProgress, info: WorkerActor.Info): Unit = ()

  def onOperationFinished(event: BuildCacheOperationFinished, info: WorkerActor.Info): Unit = ()

  def onExecutionFinished(event: BuildCacheOperationExecutionFinished, info: WorkerActor.Info): Unit = {
    // A descriptor with a null id finishes nothing.
    Option(event.descriptor.getId).foreach(removeAndFinish(event, info))
  }

  // Only operations of tasks registered in the task graph get a handler
  private def createHandler(event: BuildCacheOperationExecutionStarted, info: WorkerActor.Info): Option[OperationHandler] = Option(event.descriptor.getId).flatMap { operationId =>
    // Each step of this Option comprehension can end it with None: the worker resolves to no task,
    // the task id is not registered, or the details match no case. Even the wrapping load and
    // store handlers need a registered task, though they discard its id.
    for {
      scopedKey <- resolveTask(info)
      taskId = projectRefs.tasks.taskOf(scopedKey)
      if projectRefs.ids.isRegistered(taskId)
      id = projectRefs.ids.idOf(taskId)
      // The match is on the runtime class of the details, and the first matching case wins.
      handler <- event.descriptor.getDetails match {
        case d: BuildCacheArchivePackBuildOperationType.Details => Some(Pack(id, operationId, d))
        case d: BuildCacheArchiveUnpackBuildOperationType.Details => Some(Unpack(id, operationId, d))
        case d: BuildCacheLocalLoadBuildOperationType.Details => Some(LocalLoad(id, operationId, d))
        case d: BuildCacheLocalStoreBuildOperationType.Details => Some(LocalStore(id, operationId, d))
        case d: BuildCacheRemoteLoadBuildOperationType.Details => Some(RemoteLoad(id, operationId, d))
        case d: BuildCacheRemoteStoreBuildOperationType.Details => Some(RemoteStore(id, operationId, d))
        // The load and store operations that wrap the controller carry no task id and publish no events of their own.
        case _: LoadOperationDetails => Some(SbtBuildCacheLoad(operationId))
        case _: StoreOperationDetails => Some(SbtBuildCacheStore(operationId))
        // Any other kind of build operation is not tracked.
        case _ => None
      }
    } yield handler
  }

  private def startAndRegister(event: BuildCacheOperationExecutionStarted, info: WorkerActor.Info)(handler: OperationHandler): Unit = {
    // The handler is stored before its start event is sent, so it stays in the map even if sending
    // throws.
    handlers.put(handler.operationId, handler)
    handler.onExecutionStarted(event, info)
  }

  private def dispatchProgress(event: BuildCacheOperationProgress, info: WorkerActor.Info)(handler: OperationHandler): Unit = {
    handler.onProgress(event, info)
  }

  private def dispatchFinished(event: BuildCacheOperationExecutionFinished, info: WorkerActor.Info)(operation: OperationHandler): Unit = {
    operation.onExecutionFinished(event, info)
  }

  private def removeAndFinish(event: BuildCacheOperationExecutionFinished, info: WorkerActor.Info)(operationId: OperationIdentifier): Unit = {
    // Removing first means a repeated finish for the same id finds nothing and sends no second
    // finished event.
    handlers.remove(operationId).foreach(dispatchFinished(event, info))
  }

  /**
   * Each handler fixes Result to its operation's result type. It then inherits the dispatch that
   * chooses between the failure path and the result path.
   */
  private trait OperationHandler {

    // Result type of the build operation this handler reports on
    type Result

    def operationId: OperationIdentifier

    def onExecutionStarted(event: BuildCacheOperationExecutionStarted, info: WorkerActor.Info): Unit

    def onProgress(event: BuildCacheOperationProgress, info: WorkerActor.Info): Unit

    def onExecutionFinished(event: BuildCacheOperationExecutionFinished, info: WorkerActor.Info): Unit = {
      // A failure takes precedence over any result. The exception is recorded first and the id
      // returned by the recorder goes into the finished event.
      Option(event.context.getFailure) match {
        case Some(e) => onFailure(dataStore.record(e), info)
        // Casts the untyped context result to this handler's own Result type before handing it on.
        case None => onResult(event.context.getResult.asInstanceOf[Result], info)
      }
    }

    def onFailure(failureId: Long, info: WorkerActor.Info): Unit

    def onResult(result: Result, info: WorkerActor.Info): Unit
  }

  /**
   * Reports a local cache load. The start event carries the task id, the operation id and the
   * cache key. That key is parsed as a hex hash string into bytes.
   */
  private case class LocalLoad(taskId: Long, operationId: OperationIdentifier, details: BuildCacheLocalLoadBuildOperationType.Details) extends OperationHandler {

    type Result = BuildCacheLocalLoadBuildOperationType.Result

    def onExecutionStarted(event: BuildCacheOperationExecutionStarted, info: WorkerActor.Info): Unit = {
      sink.send(info.timestamp, new SbtBuildCacheLocalLoadStarted_1_0(
        taskId,
        operationId.getId,
        HashCode.fromString(details.getCacheKey).toByteArray
      ))
    }

    def onProgress(event: BuildCacheOperationProgress, info: WorkerActor.Info): Unit = ()

    /**
     * On failure both the hit flag and the size are null and only the failure id is set.
     */
    def onFailure(failureId: Long, info: WorkerActor.Info): Unit = {
      sink.send(info.timestamp, new SbtBuildCacheLocalLoadFinished_1_0(
        operationId.getId,
        null,
        null,
        failureId
      ))
    }

    def onResult(result: Result, info: WorkerActor.Info): Unit = {
      // The size is only meaningful on a hit. For example, a miss sends hit=false with a null
      // size, while a hit of 2048 bytes sends hit=true and size 2048.
      val size: java.lang.Long = if (result.isHit) result.getArchiveSize else null
      sink.send(info.timestamp, new SbtBuildCacheLocalLoadFinished_1_0(
        operationId.getId,
        result.isHit,
        size,
        null
      ))
    }
  }

  /**
   * Reports a local cache store. The archive size is already known from the details, so it goes
   * into the start event.
   */
  private case class LocalStore(taskId: Long, operationId: OperationIdentifier, details: BuildCacheLocalStoreBuildOperationType.Details) extends OperationHandler {

    type Result = BuildCacheLocalStoreBuildOperationType.Result

    def onExecutionStarted(event: BuildCacheOperationExecutionStarted, info: WorkerActor.Info): Unit = {
      sink.send(info.timestamp, new SbtBuildCacheLocalStoreStarted_1_0(
        taskId,
        operationId.getId,
        HashCode.fromString(details.getCacheKey).toByteArray,
        details.getArchiveSize
      ))
    }

    def onProgress(event: BuildCacheOperationProgress, info: WorkerActor.Info): Unit = ()

    def onFailure(failureId: Long, info: WorkerActor.Info): Unit = {
      sink.send(info.timestamp, new SbtBuildCacheLocalStoreFinished_1_0(
        operationId.getId,
        null,
        failureId
      ))
    }

    /**
     * The finished event carries the stored flag and a null failure id.
     */
    def onResult(result: Result, info: WorkerActor.Info): Unit = {
      sink.send(info.timestamp, new SbtBuildCacheLocalStoreFinished_1_0(
        operationId.getId,
        result.isStored,
        null
      ))
    }
  }

  /**
   * Reports packing of a cache archive. The start event has no size, because size and entry count
   * only come from the result.
   */
  private case class Pack(taskId: Long, operationId: OperationIdentifier, details: BuildCacheArchivePackBuildOperationType.Details) extends OperationHandler {

    type Result = BuildCacheArchivePackBuildOperationType.Result

    def onExecutionStarted(event: BuildCacheOperationExecutionStarted, info: WorkerActor.Info): Unit = {
      sink.send(info.timestamp, new SbtBuildCachePackStarted_1_0(
        taskId,
        operationId.getId,
        HashCode.fromString(details.getCacheKey).toByteArray
      ))
    }

    def onProgress(event: BuildCacheOperationProgress, info: WorkerActor.Info): Unit = ()

    /**
     * The finished event carries the archive size and entry count from the result, with a null
     * failure id.
     */
    def onResult(result: Result, info: WorkerActor.Info): Unit = {
      sink.send(info.timestamp, new SbtBuildCachePackFinished_1_0(
        operationId.getId,
        result.getArchiveSize,
        result.getArchiveEntryCount,
        null
      ))
    }

    def onFailure(failureId: Long, info: WorkerActor.Info): Unit = {
      sink.send(info.timestamp, new SbtBuildCachePackFinished_1_0(
        operationId.getId,
        null,
        null,
        failureId
      ))
    }
  }

  /**
   * Reports unpacking of a cache archive. The size comes from the details at start, and the entry
   * count comes from the result at finish.
   */
  private case class Unpack(taskId: Long, operationId: OperationIdentifier, details: BuildCacheArchiveUnpackBuildOperationType.Details) extends OperationHandler {

    type Result = BuildCacheArchiveUnpackBuildOperationType.Result

    def onExecutionStarted(event: BuildCacheOperationExecutionStarted, info: WorkerActor.Info): Unit = {
      sink.send(info.timestamp, new SbtBuildCacheUnpackStarted_1_0(
        taskId,
        operationId.getId,
        HashCode.fromString(details.getCacheKey).toByteArray,
        details.getArchiveSize
      ))
    }

    def onProgress(event: BuildCacheOperationProgress, info: WorkerActor.Info): Unit = ()

    def onFailure(failureId: Long, info: WorkerActor.Info): Unit = {
      sink.send(info.timestamp, new SbtBuildCacheUnpackFinished_1_0(
        operationId.getId,
        null,
        failureId
      ))
    }

    def onResult(result: Result, info: WorkerActor.Info): Unit = {
      sink.send(info.timestamp, new SbtBuildCacheUnpackFinished_1_0(
        operationId.getId,
        result.getArchiveEntryCount,
        null
      ))
    }
  }

  /**
   * Used for the sbt load and store operations that wrap the controller. These handlers send no
   * scan events of their own.
   */
  private abstract class DisabledCacheHandler extends OperationHandler {

    type Result = Any

    def onExecutionStarted(event: BuildCacheOperationExecutionStarted, info: WorkerActor.Info): Unit = ()

    /**
     * Progress details reporting that the remote cache was disabled after a failure make this
     * handler call BuildCache2.disable().
     */
    def onProgress(event: BuildCacheOperationProgress, info: WorkerActor.Info): Unit = event.progressEvent.getDetails match {
      case _: BuildCacheRemoteDisabledDueToFailureProgressDetails => BuildCache2.disable()
    }

    def onFailure(failureId: Long, info: WorkerActor.Info): Unit = ()

    def onResult(result: Result, info: WorkerActor.Info): Unit = ()
  }

  /**
   * Reports a remote cache load. The reason field is filled from progress and attached to the
   * finished event on both the failure and the result paths.
   */
  private case class RemoteLoad(taskId: Long, operationId: OperationIdentifier, details: BuildCacheRemoteLoadBuildOperationType.Details) extends OperationHandler {

    type Result = BuildCacheRemoteLoadBuildOperationType.Result

    /**
     * Stays None, and is sent as null, when no matching progress arrived before the finish.
     */
    private var reason: Option[String] = None

    def onExecutionStarted(event: BuildCacheOperationExecutionStarted, info: WorkerActor.Info): Unit = {
      sink.send(info.timestamp, new SbtBuildCacheRemoteLoadStarted_1_0(
        taskId,
        operationId.getId,
        HashCode.fromString(details.getCacheKey).toByteArray
      ))
    }

    def onProgress(event: BuildCacheOperationProgress, info: WorkerActor.Info): Unit = event.progressEvent.getDetails match {
      // Keeps the key of the entry in the load result's context as the reason. A later progress
      // event overwrites an earlier one.
      case e: LoadResult => reason = Option(e.context.entry.key)
    }

    def onFailure(failureId: Long, info: WorkerActor.Info): Unit = {
      sink.send(info.timestamp, new SbtBuildCacheRemoteLoadFinished_1_0(
        operationId.getId,
        null,
        null,
        failureId,
        reason.orNull
      ))
    }

    def onResult(result: Result, info: WorkerActor.Info): Unit = {
      // As with local loads, the archive size is sent only on a hit and is null on a miss.
      val size: java.lang.Long = if (result.isHit) result.getArchiveSize else null
      sink.send(info.timestamp, new SbtBuildCacheRemoteLoadFinished_1_0(
        operationId.getId,
        result.isHit,
        size,
        null,
        reason.orNull
      ))
    }
  }

  /**
   * Reports a remote cache store. Failure, message and rejection details arrive through progress
   * and are held in the fields below until the finish event uses them.
   */
  private case class RemoteStore(taskId: Long, operationId: OperationIdentifier, details: BuildCacheRemoteStoreBuildOperationType.Details) extends OperationHandler {

    type Result = BuildCacheRemoteStoreBuildOperationType.Result

    private var failureId: Option[java.lang.Long] = None
    private var message: Option[String] = None
    private var rejectedReason: Option[SbtBuildCacheArtifactRejectedReason_1] = None
    private var rejectedSize: Option[java.lang.Long] = None

    def onExecutionStarted(event: BuildCacheOperationExecutionStarted, info: WorkerActor.Info): Unit = {
      sink.send(info.timestamp, new SbtBuildCacheRemoteStoreStarted_1_0(
        taskId,
        operationId.getId,
        HashCode.fromString(details.getCacheKey).toByteArray,
        details.getArchiveSize
      ))
    }

    def onProgress(event: BuildCacheOperationProgress, info: WorkerActor.Info): Unit = event.progressEvent.getDetails match {

      case e: StoreResult =>
        // A store exception is recorded right away. Its id is kept so the result path can report
        // it in place of the stored flag.
        Option(e.failure.exception).foreach(ex => failureId = Some(dataStore.record(ex)))
        message = Option(e.failure.detail.message)
        // A too-large marker on the store result sets the size rejection reason and keeps the
        // rejected size.
        Option(e.tooLarge).foreach { f =>
          rejectedReason = Some(SbtBuildCacheArtifactRejectedReason_1.ARTIFACT_SIZE_TOO_LARGE)
          rejectedSize = Some(f.size)
        }
      // Progress with other details leaves the collected state unchanged.
      case _ => ()
    }

    /**
     * Uses the failure id recorded for the execution failure, not one collected from progress. Any
     * rejection and message gathered earlier are still included.
     */
    def onFailure(id: Long, info: WorkerActor.Info): Unit = {
      sink.send(info.timestamp, new SbtBuildCacheRemoteStoreFinished_1_0(
        operationId.getId,
        null,
        id,
        rejectedReason.orNull,
        rejectedSize.orNull,
        message.orNull
      ))
    }

    // A failure reported during progress replaces the stored flag
    def onResult(result: Result, info: WorkerActor.Info): Unit = {
      // For example, if progress recorded an exception with id 7, this sends stored=null and
      // failure id 7. With no such exception it sends result.isStored and a null failure id.
      sink.send(info.timestamp, new SbtBuildCacheRemoteStoreFinished_1_0(
        operationId.getId,
        if (failureId.isEmpty) result.isStored else null,
        failureId.orNull,
        rejectedReason.orNull,
        rejectedSize.orNull,
        message.orNull
      ))
    }
  }

  /**
   * The wrapping load handler keeps only the operation id, since no task id is attached to its
   * events.
   */
  private case class SbtBuildCacheLoad(operationId: OperationIdentifier) extends DisabledCacheHandler

  /**
   * The wrapping store handler keeps only the operation id, in the same way as the load handler
   * above.
   */
  private case class SbtBuildCacheStore(operationId: OperationIdentifier) extends DisabledCacheHandler
}
