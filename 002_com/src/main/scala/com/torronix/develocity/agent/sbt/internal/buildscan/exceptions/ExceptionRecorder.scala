package com.torronix.develocity.agent.sbt.internal.buildscan.exceptions

import java.util.{IdentityHashMap, TreeMap => JTreeMap}

import com.torronix.scan.eventmodel.sbt.exception.{SbtExceptionData_1_0, SbtException_1_0, SbtStackFrame_1_0, SbtStackTrace_1_0}
import com.torronix.scan.plugin.internal.ids.{IdCacheFactory, IdRegistry}

import scala.collection.JavaConverters._

/**
 * Gives the exceptions of a build scan their ids, and at the end describes them all in one event.
 * An exception recorded twice keeps its id; equal stack traces and frames are stored once.
 */
class ExceptionRecorder {

  private val exceptions = new IdentityHashMap[Throwable, java.lang.Long]()
  private val exceptionData = new JTreeMap[java.lang.Long, SbtException_1_0]()
  private val stackTraces: IdRegistry[List[Long]] = IdCacheFactory.create()
  private val stackFrames: IdRegistry[StackTraceElement] = IdCacheFactory.create()

  /**
   * The id of the exception, recording it with its causes and suppressed exceptions first.
   */
  def record(t: Throwable): Long = synchronized {
    val known = exceptions.get(t)
    if (known != null) known
    else {
      val id = exceptions.size + 1L
      // Registered before its causes are, so that a cycle of causes ends here.
      exceptions.put(t, id)
      val related = (Option(t.getCause).toList ++ t.getSuppressed).map(record)
      val trace = stackTraces.register(t.getStackTrace.toList.map(stackFrames.register))
      exceptionData.put(id, new SbtException_1_0(t.getClass.getName, t.getMessage, trace, related.map(Long.box).asJava))
      id
    }
  }

  /**
   * All exceptions recorded so far, or null when there are none.
   */
  def toEventData: SbtExceptionData_1_0 = synchronized {
    if (exceptionData.isEmpty) null
    else {
      val traces = new JTreeMap[java.lang.Long, SbtStackTrace_1_0]()
      stackTraces.asMap.asScala.foreach { case (frames, id) => traces.put(id, new SbtStackTrace_1_0(frames.map(Long.box).asJava)) }
      val frames = new JTreeMap[java.lang.Long, SbtStackFrame_1_0]()
      stackFrames.asMap.asScala.foreach { case (frame, id) =>
        frames.put(id, new SbtStackFrame_1_0(frame.getClassName, frame.getMethodName, frame.getFileName, frame.getLineNumber))
      }
      new SbtExceptionData_1_0(new JTreeMap(exceptionData), traces, frames)
    }
  }
}
