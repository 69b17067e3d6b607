/*
 * Wraps a task engine so onCancel runs just before the delegate cancels and shuts down.
 */
package sbt.internal.util

import sbt.RunningTaskEngine

class CancelHookEngine(delegate: RunningTaskEngine, onCancel: () => Unit) extends RunningTaskEngine {
  def cancelAndShutdown(): Unit = {
    onCancel()
    delegate.cancelAndShutdown()
  }
}
