package com.torronix.develocity.agent.sbt.internal.cache

import sbt.{Def, Task}
import sbt.Def.Initialize

trait CacheKeyInputs {

  def getComponents: Seq[String]

  /**
   * The result type is unchecked here, so callers must know what the task yields.
   */
  def getKeyTask: Initialize[_]

  /** The names the output files are stored under. */
  def outputNames: Seq[String] = getComponents

  /** The output files to store with a task's result. */
  def outputFiles: Initialize[Task[Seq[OutputFile]]] = getKeyTask.asInstanceOf[Initialize[Task[Seq[OutputFile]]]]
}

object CacheKeyInputs {

  /** No output files. */
  val empty: CacheKeyInputs = new CacheKeyInputs {
    override def getComponents: Seq[String] = Nil
    override def getKeyTask: Initialize[Task[Seq[OutputFile]]] = Def.task(Seq.empty[OutputFile])
  }
}
