package com.torronix.develocity.agent.sbt.internal.listeners

import sbt.internal.util.RMap
import sbt.{Result, Task}

/**
 * Sent once the task engine has completed every task of a request, with the results by task.
 */
case class AllTasksCompleted(results: RMap[Task, Result]) extends SbtMessage
