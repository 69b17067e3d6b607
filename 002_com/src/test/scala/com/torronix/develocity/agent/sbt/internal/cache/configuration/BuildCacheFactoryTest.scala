package com.torronix.develocity.agent.sbt.internal.cache.configuration

import java.net.URL

import com.torronix.develocity.agent.sbt.api.configuration.{BuildCache, DevelocityConfiguration, RemoteBuildCache, RemoteBuildCacheServer, Server}
import com.torronix.develocity.agent.sbt.internal.listeners.SbtMessageBus
import com.torronix.develocity.agent.sbt.internal.{SbtDirectories, SbtPluginContext}
import com.torronix.develocity.stubs.server.StandInServer
import com.torronix.enterprise.version.buildagent.{BuildAgentToolVersion, BuildAgentVersion}
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import sbt.io.IO
import sbt.util.{Level, Logger}

class BuildCacheFactoryTest {

  @Test def remoteCacheIsTheConfiguredUrlElseTheCheckInEdgeElseTheServer(): Unit = IO.withTemporaryDirectory { dir =>
    // its check-in names an edge that is never called here
    val server = StandInServer.start(new StandInServer.Settings(0, null, false, null, 0L, 0, dir.toPath.resolve("stand-in"), null, null, null,
      "http://edge.test:8443"))
    try {
      val address = s"http://127.0.0.1:${server.activeLocalPort}"
      // edge discovery is on; it runs only with an access key
      def remoteCache(cacheUrl: Option[String], accessKey: Option[String]): String = {
        val config = DevelocityConfiguration()
          .withServer(Server().withUrl(new URL(address)).withAccessKey(accessKey).withEdgeDiscovery(true))
          .withBuildCache(BuildCache().withRemote(RemoteBuildCache().withServer(RemoteBuildCacheServer().withUrl(cacheUrl.map(new URL(_))))))
        val ctx = new SbtPluginContext(config, new SbtMessageBus(Logger.Null), null, "root", null,
          BuildAgentToolVersion.of(BuildAgentVersion.parse("1.13.0"), CurrentBuildAgentVersion.get), Logger.Null,
          SbtDirectories(dir.toPath, dir.toPath, None, null, dir.toPath.resolve("storage")), null, Logger.Null, Level.Info)
        BuildCacheFactory.createConfiguration(ctx, Logger.Null).remote.details.get.requestAddress.uri.toString
      }
      assertEquals(s"$address/my-cache/", remoteCache(Some(s"http://u:p@127.0.0.1:${server.activeLocalPort}/my-cache"), Some("key")))
      assertEquals("http://edge.test:8443/cache/", remoteCache(None, Some("key")))
      assertEquals(s"$address/cache/", remoteCache(None, None))
    } finally server.stop().join()
  }
}
