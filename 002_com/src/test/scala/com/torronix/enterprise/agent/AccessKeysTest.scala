/*
 * Stores access keys in the plugin keys file of a temporary agent storage and resolves them
 * through BuildAgentInfos for a server URL.
 */
package com.torronix.enterprise.agent

import java.io.File
import java.net.URL
import java.nio.file.Files

import com.torronix.enterprise.agent.info.BuildAgentInfos
import com.torronix.enterprise.agent.storage.AgentStorage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AccessKeysTest {

  /**
   * An empty result becomes "none", so the assertions can compare plain strings.
   */
  private def lookup(dir: File, url: String, configured: String): String =
    BuildAgentInfos.resolve(BuildAgentInfos.defaultSettings(), BuildAgentInfos.fromDirectory(dir)).agentInfo()
      .resolveAccessKey(new URL(url), configured).orElse("none")

  @Test def storedKeysAreFoundByHostAndAConfiguredKeyWins(): Unit = {
    val dir = Files.createTempDirectory("storage").toFile
    val storage = AgentStorage.of(dir)
    new AgentStorage.KeysFile(storage.pluginFile()).store("Server.Example", "old")
    new AgentStorage.KeysFile(storage.pluginFile()).store("server.example", "new")
    new AgentStorage.KeysFile(storage.pluginFile()).store("other.example", "other")
    // The lookup ignores letter case, port and path. Of the two keys stored for this host in
    // different cases, "new" is found.
    assertEquals("new", lookup(dir, "https://SERVER.example:8443/path", null))
    assertEquals("configured", lookup(dir, "https://server.example", "configured"))
    // A blank configured key does not count, and an unknown host has no stored key.
    assertEquals("none", lookup(dir, "https://unknown.example", " "))
    // An empty storage directory yields no key.
    assertEquals("none", lookup(Files.createTempDirectory("empty").toFile, "https://server.example", null))
  }
}
