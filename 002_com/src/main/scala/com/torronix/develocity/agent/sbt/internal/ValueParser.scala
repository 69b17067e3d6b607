/*
 * Parser that ignores its input and yields the fixed value: each character derives the same
 * parser, it never fails and it offers no completions.
 */
package com.torronix.develocity.agent.sbt.internal

import sbt.internal.util.complete.{Completions, Parser}
import sbt.internal.util.complete.Parser.{Failure, Result, Value}

class ValueParser[T](value: T) extends Parser[T] {
  override def failure: Option[Failure] = None

  override def result: Option[T] = Some(value)

  override def resultEmpty: Result[T] = new Value(value)

  override def derive(i: Char): Parser[T] = this

  override def completions(level: Int): Completions = Completions.empty

  override def ifValid[S](p: => Parser[S]): Parser[S] = p

  override def valid: Boolean = true
}
