package com.torronix.develocity.agent.sbt.internal.buildscan

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Assigns a sequential index to each thread.
 */
class ThreadIds {

  private val counter = new AtomicInteger()
  private val threadIndexes = new ConcurrentHashMap[Long, Int]()

  /**
   * The index assigned to the given thread.
   */
  def idOf(thread: Thread): Int =
    // computeIfAbsent runs nextIndex at most once per thread id, so no two threads share an index.
    threadIndexes.computeIfAbsent(thread.getId, (l: Long) => nextIndex(l))

  private def nextIndex(threadId: Long) =
    counter.getAndIncrement()

}
