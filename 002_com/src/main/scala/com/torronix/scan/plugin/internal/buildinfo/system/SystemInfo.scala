package com.torronix.scan.plugin.internal.buildinfo.system

import java.net.{InetAddress, NetworkInterface}
import java.util
import java.util.concurrent.{CompletableFuture, TimeUnit}

import scala.collection.JavaConverters._
import scala.util.Try

/** The operating system the build runs on. */
final class OsInfo(familyName: String, osName: String, osVersion: String, architecture: String) {
  def family(): String = familyName
  def name(): String = osName
  def version(): String = osVersion
  def arch(): String = architecture
}

/**
 * Facts about the machine and user running the build. The network lookups can be slow, so they
 * start in the background when the instance is first used and are waited for (up to 5 seconds)
 * only when read.
 */
final class SystemInfo private () {

  private val osName = System.getProperty("os.name", "")
  private val osInfo = new OsInfo(SystemInfo.familyOf(osName), osName, System.getProperty("os.version", ""), System.getProperty("os.arch", ""))

  private val network: CompletableFuture[(String, util.List[String])] = CompletableFuture.supplyAsync { () =>
    val host = Try(InetAddress.getLocalHost.getHostName).toOption.orNull
    val addresses = Try(NetworkInterface.getNetworkInterfaces.asScala.filter(_.isUp).filterNot(_.isLoopback)
      .flatMap(_.getInetAddresses.asScala).map(_.getHostAddress.takeWhile(_ != '%')).toList).getOrElse(Nil)
    (host, addresses.asJava)
  }

  private def networkFacts: Option[(String, util.List[String])] = Try(network.get(5, TimeUnit.SECONDS)).toOption

  def os(): OsInfo = osInfo

  def property(name: String): String = System.getProperty(name)

  def username(): String = System.getProperty("user.name")

  def hostname(): String = networkFacts.map(_._1).orNull

  def ipAddresses(): util.List[String] = networkFacts.map(_._2).getOrElse(util.Collections.emptyList[String]())
}

object SystemInfo {

  private lazy val instance = new SystemInfo()

  def current(): SystemInfo = instance

  private def familyOf(osName: String): String = osName.toLowerCase match {
    case n if n.startsWith("windows") => "windows"
    case n if n.startsWith("mac") || n.contains("darwin") => "mac"
    case n if n.contains("linux") => "linux"
    case n if n.contains("bsd") || n.contains("sunos") || n.contains("aix") => "unix"
    case _ => "unknown"
  }
}
