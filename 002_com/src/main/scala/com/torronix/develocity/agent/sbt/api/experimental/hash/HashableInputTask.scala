package com.torronix.develocity.agent.sbt.api.experimental.hash

import com.torronix.develocity.agent.sbt.internal.ValueParser
import sbt.internal.util.MessageOnlyException
import sbt.internal.util.complete.Parser.parse
import sbt.{ InputTask, State, Task }

/**
 * An input task that can be hashed for looking up an entry in the build cache.
 *
 * The task can be converted into a [[HashableTask]] by [[toHashableTask parsing a string
 * as task input]]. The hashable task can also be used to find a build cache entry.
 *
 * @tparam T the output type of the task
 */
class HashableInputTask[T] private[hash] (private[hash] val task: InputTask[T])(
    implicit private[hash] val hashable: Hashable[T]) {

  /**
   * Parses the given string as input for this input task. If successful, a [[HashableTask]] is
   * returned that can be used for computing a hash code or finding a build cache entry.
   *
   * @throws MessageOnlyException if the input cannot be parsed successfully
   */
  def toHashableTask(state: State, in: String): HashableTask[T] = {
    // The parser is built from the given state, so the same input may parse differently under
    // another state.
    val parser = task.parser.apply(state)
    parse(in, parser) match {
      case Right(t) => HashableTask(t)
      // A parse failure is never turned into a default; it aborts with both the input and the
      // parser's message.
      case Left(s)  => throw new MessageOnlyException(s"""Failed to parse task input: '$in': $s""")
    }
  }

  override def toString: String = task.toString
}

object HashableInputTask {

  /**
   * Lets a plain Task be used where a HashableInputTask is expected, with a ValueParser over the
   * task as its parser.
   */
  implicit def plainTaskToHashableInputTask[T: Hashable](t: Task[T]): HashableInputTask[T] =
    new HashableInputTask(InputTask.make(_ => new ValueParser[Task[T]](t)))(implicitly)

  implicit def inputTaskToHashableInputTask[T: Hashable](t: InputTask[T]): HashableInputTask[T] =
    new HashableInputTask(t)(implicitly)
}
