package com.torronix.develocity.agent.sbt.internal.cache

/**
 * Indicates whether a recorded error is a new one or an existing one.
 */
sealed trait RecordedError extends ErrorStatus
/**
 * The two outcomes of recording an error; NoError covers the case with none.
 */
object RecordedError {
  case object ExistingError extends RecordedError
  case object NewError      extends RecordedError
}
