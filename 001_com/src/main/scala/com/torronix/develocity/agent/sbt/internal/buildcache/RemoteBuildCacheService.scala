/*
 * Adapts the build cache client to the BuildCacheService interface. Loads stream the downloaded
 * entry into the reader, and stores report the writer's size and stream its bytes out. Both use
 * the same fixed content type, and close passes through to the client. The companion adds builder
 * helpers for the project scope and authentication.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import java.io.{InputStream, OutputStream}

import com.torronix.develocity.agent.sbt.api.configuration.ProjectId
import com.torronix.enterprise.agent.buildcache.client.BuildCacheClient.BuildCacheUpload
import com.torronix.enterprise.agent.buildcache.client.{BuildCacheClient, BuildCacheClientConfigurer}
import com.torronix.scan.agent.common.server.ProjectScope
import org.gradle.caching._

class RemoteBuildCacheService(client: BuildCacheClient) extends BuildCacheService {

  import RemoteBuildCacheService._

  override def load(key: BuildCacheKey, reader: BuildCacheEntryReader): Boolean = {
    // The Boolean comes straight from the client; the reader sees the input stream only inside
    // download.
    client.load(key.getHashCode, ContentType, new BuildCacheClient.BuildCacheDownload {
      override def download(input: InputStream): Unit = reader.readFrom(input)
    })
  }

  override def store(key: BuildCacheKey, writer: BuildCacheEntryWriter): Unit = {
    client.store(key.getHashCode, ContentType, new BuildCacheUpload {
      // The size comes from the writer before any bytes are written, so it must be known up front.
      override def size(): Long = writer.getSize

      override def writeTo(output: OutputStream): Unit = writer.writeTo(output)
    })
  }

  override def close(): Unit = client.close()

}

object RemoteBuildCacheService {

  private final val ContentType = "application/vnd.gradle.build-cache-artifact.v1"

  class BuilderExtensions(val builder: BuildCacheClientConfigurer) extends AnyVal {

    /**
     * Only a named project adds a project scope; any other ProjectId returns the builder
     * unchanged.
     */
    def applyProjectId(projectId: ProjectId): BuildCacheClientConfigurer = {
      projectId match {
        case p: ProjectId.NamedProject => builder.projectScope(ProjectScope.of(p.identifier))
        case _ => builder
      }
    }

    /**
     * The authenticator returns the configurer, so this call can sit anywhere in a builder chain.
     */
    def applyAuthenticator(authenticator: RemoteBuildCacheAuthenticator): BuildCacheClientConfigurer = {
      authenticator.authenticate(builder)
    }
  }
}
