package com.torronix.develocity.agent.sbt.internal.cache.configuration

import java.io.OutputStream
import java.net.{InetSocketAddress, URL}
import java.util.concurrent.atomic.AtomicReference

import com.sun.net.httpserver.HttpServer

import com.torronix.develocity.agent.sbt.api.configuration.{BuildCache, DevelocityConfiguration, RemoteBuildCache, RemoteBuildCacheServer, Server}
import com.torronix.develocity.agent.sbt.internal.cache.{BuildCacheClientFactory, BuildLogger}
import com.torronix.develocity.agent.sbt.internal.listeners.SbtMessageBus
import com.torronix.develocity.agent.sbt.internal.{SbtDirectories, SbtPluginContext}
import com.torronix.develocity.stubs.server.StandInServer
import com.torronix.enterprise.version.buildagent.{BuildAgentToolVersion, BuildAgentVersion}
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion
import org.junit.jupiter.api.Assertions.assertEquals
import org.gradle.caching.{BuildCacheEntryWriter, BuildCacheKey}
import org.gradle.internal.time.Time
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
        // details.get throws if the configuration has no remote details, so each case must produce
        // a remote cache.
        BuildCacheFactoryTest.remote(config, dir).details.get.requestAddress.uri.toString
      }
      assertEquals(s"$address/my-cache/", remoteCache(Some(s"http://u:p@127.0.0.1:${server.activeLocalPort}/my-cache"), Some("key")))
      // With no cache URL but an access key, edge discovery applies and the cache path /cache/
      // goes under the edge from the check-in.
      assertEquals("http://edge.test:8443/cache/", remoteCache(None, Some("key")))
      // Without an access key the edge is skipped and the cache falls back to /cache/ on the
      // configured server.
      assertEquals(s"$address/cache/", remoteCache(None, None))
    } finally server.stop().join()
  }

  @Test def aStoreAsksForContinueWhenUseExpectContinueIsSet(): Unit = IO.withTemporaryDirectory { dir =>
    val expect = new AtomicReference[String]
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/cache/", exchange => {
      expect.set(exchange.getRequestHeaders.getFirst("Expect"))
      // The body is read in full before the 201 reply, and -1 means the reply has no body.
      exchange.getRequestBody.readAllBytes()
      exchange.sendResponseHeaders(201, -1)
      exchange.close()
    })
    server.start()
    try {
      val config = DevelocityConfiguration().withBuildCache(BuildCache().withRemote(RemoteBuildCache().withServer(RemoteBuildCacheServer()
        .withUrl(Some(new URL(s"http://127.0.0.1:${server.getAddress.getPort}/cache/"))).withAllowInsecureProtocol(true).withUseExpectContinue(true))))
      // The second argument is a callback that does nothing here. get fails the test if no client
      // is created.
      val service = BuildCacheClientFactory.create(Time.clock(), (_, _) => (), BuildCacheFactoryTest.remote(config, dir), new BuildLogger(Logger.Null)).get
      service.store(new BuildCacheKey { def getHashCode = "abc1" }, new BuildCacheEntryWriter {
        def writeTo(output: OutputStream): Unit = output.write(1)
        def getSize: Long = 1
      })
      // Holds only if the store reached the handler, because the reference starts as null.
      assertEquals("100-continue", expect.get)
    } finally server.stop(0)
  }
}

object BuildCacheFactoryTest {

  /** The remote cache configuration of a build with this plugin configuration. */
  def remote(config: DevelocityConfiguration, dir: java.io.File) = {
    // Passes null for the arguments this helper leaves out. Storage lives in dir/storage, and the
    // agent version is parsed from 1.13.0.
    val ctx = new SbtPluginContext(config, new SbtMessageBus(Logger.Null), null, "root", null,
      BuildAgentToolVersion.of(BuildAgentVersion.parse("1.13.0"), CurrentBuildAgentVersion.get), Logger.Null,
      SbtDirectories(dir.toPath, dir.toPath, None, null, dir.toPath.resolve("storage")), null, Logger.Null, Level.Info)
    BuildCacheFactory.createConfiguration(ctx, Logger.Null).remote
  }
}
