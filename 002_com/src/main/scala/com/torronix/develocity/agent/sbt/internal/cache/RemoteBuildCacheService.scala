/*
 * Adapts the external cache client to Gradle's BuildCacheService. Load and store send the key's
 * hash code with a fixed artifact media type and bridge the Gradle reader or writer into the
 * client's callbacks. Each then publishes the client's result as a progress event on the current
 * build operation before rethrowing any error cause. BuilderExtensions adds the project id and
 * authenticator steps that BuildCacheClientFactory chains onto the client builder.
 */
package com.torronix.develocity.agent.sbt.internal.cache

import com.torronix.develocity.agent.sbt.api.configuration.ProjectId
import com.torronix.enterprise.agent.buildcache.{client => ext}
import com.torronix.scan.agent.common.{http => prot}
import org.gradle.caching.{BuildCacheEntryReader, BuildCacheEntryWriter, BuildCacheKey, BuildCacheService}
import org.gradle.internal.operations.{BuildOperationListener, CurrentBuildOperationRef, OperationProgressEvent}
import org.gradle.internal.time.Clock

import _root_.java.io.InputStream
import _root_.java.io.OutputStream

class RemoteBuildCacheService(clock: Clock,
                              listener: BuildOperationListener,
                              client: ext.BuildCacheClient)
    extends BuildCacheService {

  override def load(key: BuildCacheKey, reader: BuildCacheEntryReader): Boolean = {
    val result = client.load(key.getHashCode, "application/vnd.gradle.build-cache-artifact.v1", new ext.BuildCacheClient.EntryReader {
      override def readFrom(input: InputStream): Unit = reader.readFrom(input)
    })
    // The event is sent before the error check, so failed loads are reported as progress too.
    val event = new OperationProgressEvent(clock.getCurrentTime, result)
    listener.progress(CurrentBuildOperationRef.instance().getId, event)
    if (result.getError.getCause != null) throw result.getError.getCause
    // True only for FOUND; every other status without an error cause reads as a miss.
    result.getStatus == ext.LoadResult.LoadStatus.FOUND
  }

  override def store(key: BuildCacheKey, writer: BuildCacheEntryWriter): Unit = {
    val result = client.store(key.getHashCode, "application/vnd.gradle.build-cache-artifact.v1", new ext.BuildCacheClient.EntryWriter {
      override def getSize: Long = writer.getSize
      override def writeTo(output: OutputStream): Unit = writer.writeTo(output)
    })
    val event = new OperationProgressEvent(clock.getCurrentTime, result)
    listener.progress(CurrentBuildOperationRef.instance().getId, event)
    if (result.getError.getCause != null) throw result.getError.getCause
  }

  override def close(): Unit = {
    client.close()
  }
}

private object BuilderExtensions {
  implicit class RichClientBuilder(val builder: ext.RemoteClientBuilder) extends AnyVal {
    def withProjectId(projectId: ProjectId): ext.RemoteClientBuilder =
      // Only a NamedProject sets an identifier; any other ProjectId leaves the builder as it was.
      projectId match {
        case ProjectId.NamedProject(identifier) => builder.projectIdentifier(prot.ProjectIdentifier.of(identifier))
        case _                                  => builder
      }

    def withAuthenticator(authenticator: Authenticator): ext.RemoteClientBuilder =
      authenticator.authenticate(builder)
  }
}
