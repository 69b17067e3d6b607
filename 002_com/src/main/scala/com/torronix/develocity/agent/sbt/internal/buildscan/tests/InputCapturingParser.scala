package com.torronix.develocity.agent.sbt.internal.buildscan.tests

import sbt.internal.util.complete.{Completions, Parser}
import sbt.internal.util.complete.Parser.{Failure, Result}

/**
 * Parses as `parser` does and yields the input it consumed with the result, so that the same input can be parsed
 * again later (an input task's cache key and the task it keys take one input).
 */
class InputCapturingParser[T](parser: Parser[T], input: String = "") extends Parser[(String, T)] {
  override def failure: Option[Failure] = parser.failure

  override def result: Option[(String, T)] = parser.result.map(input -> _)

  override def resultEmpty: Result[(String, T)] = parser.resultEmpty.map(input -> _)

  override def derive(i: Char): Parser[(String, T)] = new InputCapturingParser(parser.derive(i), input + i)

  override def completions(level: Int): Completions = parser.completions(level)

  override def isTokenStart: Boolean = parser.isTokenStart

  override def ifValid[S](p: => Parser[S]): Parser[S] = parser.ifValid(p)

  override def valid: Boolean = parser.valid
}
