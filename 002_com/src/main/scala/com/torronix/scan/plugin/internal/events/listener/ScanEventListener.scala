package com.torronix.scan.plugin.internal.events.listener

import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

import com.torronix.scan.plugin.internal.publish.state.PublishListener

import scala.collection.JavaConverters._

/** Collects the addresses of the build scans published while sbt runs, in order. */
class ScanEventListener extends PublishListener {

  private val addresses = new CopyOnWriteArrayList[URI]()

  override def published(address: URI): Unit = addresses.add(address)

  def publishedScans: List[URI] = addresses.asScala.toList
}
