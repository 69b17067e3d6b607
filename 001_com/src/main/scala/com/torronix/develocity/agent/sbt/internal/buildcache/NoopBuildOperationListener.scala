/*
 * A build operation listener whose progress callback does nothing, for callers that require a
 * listener.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import org.gradle.internal.operations.{BuildOperationListener, OperationIdentifier, OperationProgressEvent}

object NoopBuildOperationListener extends BuildOperationListener {
  override def progress(operationIdentifier: OperationIdentifier, progressEvent: OperationProgressEvent): Unit = {}
}
