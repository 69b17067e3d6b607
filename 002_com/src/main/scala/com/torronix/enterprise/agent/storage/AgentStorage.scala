package com.torronix.enterprise.agent.storage

import java.io.{File, FileInputStream, FileOutputStream}
import java.util.Properties

import scala.collection.JavaConverters._

/**
 * The plugin's storage directory: the access keys provisioned for servers (one "host=key" line
 * each) and the build scan captured by the last build.
 */
final class AgentStorage private (val directory: File, layout: AgentStorage.Layout) {

  /** The file holding the access keys, by server host. */
  def pluginFile(): File = new File(directory, layout.keysFile)

  /** The events of the last build scan kept for a later publication. */
  def previousScan: File = new File(directory, layout.previousScanFile)

  def accessKeys: Map[String, String] = new AgentStorage.KeysFile(pluginFile()).read()
}

object AgentStorage {

  final case class Layout(keysFile: String, previousScanFile: String)

  def defaults(): Layout = Layout("keys.properties", "previous-scan.jsonl")

  def of(directory: File): AgentStorage = new AgentStorage(directory, defaults())

  def open(layout: Layout, directory: File): AgentStorage = new AgentStorage(directory, layout)

  /** Access keys by server host, one "host=key" line each. Only the owner may read the file. */
  final class KeysFile(file: File) {

    def read(): Map[String, String] =
      if (!file.isFile) Map.empty
      else {
        val properties = new Properties()
        val in = new FileInputStream(file)
        try properties.load(in) finally in.close()
        properties.asScala.toMap.map { case (host, key) => host.toLowerCase -> key.trim }
      }

    /** Stores the key for the host, replacing an earlier key of that host. */
    def store(host: String, key: String): Unit = KeysFile.synchronized {
      Option(file.getAbsoluteFile.getParentFile).foreach(_.mkdirs())
      val properties = new Properties()
      (read() + (host.toLowerCase -> key)).foreach { case (h, k) => properties.setProperty(h, k) }
      val out = new FileOutputStream(file)
      try properties.store(out, null) finally out.close()
      file.setReadable(false, false)
      file.setReadable(true, true)
    }
  }

  private object KeysFile
}
