/*
 * SbtMessage pairing an sbt Task with its Result; the shared type parameter A ties the result's
 * value type to the task's.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

import sbt.{Result, Task}

case class TaskComplete[A](task: Task[A], result: Result[A])
    extends SbtMessage
