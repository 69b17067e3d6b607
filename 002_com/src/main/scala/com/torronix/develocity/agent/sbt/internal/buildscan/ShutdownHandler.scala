package com.torronix.develocity.agent.sbt.internal.buildscan

/**
 * Runs when sbt shuts down: lets a build scan being published finish (for at most
 * PublishWaitMillis), then stops the resource usage sampling.
 */
object ShutdownHandler {

  val PublishWaitMillis = 60000L

  def onShutdown(): Unit = {
    val deadline = System.currentTimeMillis + PublishWaitMillis
    PublishSteps.watchedThreads.filterNot(_ eq Thread.currentThread).foreach { thread =>
      thread.join(math.max(1L, deadline - System.currentTimeMillis))
    }
    ResourceUsage.stop()
  }
}
