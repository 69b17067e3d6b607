package sbt.internal.util

import sbt.internal.util.Signals.Registration

/**
 * Holds the signal registration of a task engine run and whether the run was cancelled.
 */
class CancelState {
  var registration: Registration = null
  /**
   * Volatile so the finishing thread sees a flag set by the cancel hook.
   */
  @volatile var cancelled: Boolean = false
}
