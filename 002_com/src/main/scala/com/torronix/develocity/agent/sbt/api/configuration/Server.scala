/*
 * Immutable server connection settings: the sealed trait exposes read accessors and with-methods,
 * and the private case class implements each with-method by copying itself with one field
 * replaced, so every change returns a new value. Instances come only from the companion: apply
 * takes the URL, untrusted flag and access key, while default leaves every field empty or false.
 */
package com.torronix.develocity.agent.sbt.api.configuration

import java.net.URL

sealed trait Server {

  def url: Option[URL]
  def allowUntrusted: Boolean
  def accessKey: Option[String]
  def edgeDiscovery: Boolean

  def withUrl(url: Option[URL]): Server
  def withUrl(url: URL): Server
  def withAllowUntrusted(allowUntrusted: Boolean): Server
  def withAccessKey(accessKey: Option[String]): Server
  def withAccessKey(accessKey: String): Server
  def withEdgeDiscovery(edgeDiscovery: Boolean): Server

}

object Server {

  private[develocity] def default: Server =
    ServerImpl(None, allowUntrusted = false, None, edgeDiscovery = false)

  def apply(
    url: Option[URL] = None,
    allowUntrusted: Boolean = false,
    accessKey: Option[String] = None): Server =
    // apply has no edgeDiscovery parameter and always sets it to false, so callers must chain
    // withEdgeDiscovery(true) to turn it on.
    ServerImpl(url, allowUntrusted, accessKey, edgeDiscovery = false)

  private case class ServerImpl(
      url: Option[URL],
      allowUntrusted: Boolean,
      accessKey: Option[String],
      edgeDiscovery: Boolean)
    extends Server {

    override def withUrl(url: Option[URL]): Server =
      copy(url = url)

    override def withUrl(url: URL): Server =
      // Option(url) turns a null argument into None, so withUrl(null) clears the URL rather than
      // storing null.
      withUrl(Option(url))

    override def withAllowUntrusted(allowUntrusted: Boolean): Server =
      copy(allowUntrusted = allowUntrusted)

    override def withAccessKey(accessKey: Option[String]): Server =
      copy(accessKey = accessKey)

    override def withAccessKey(accessKey: String): Server =
      // As with withUrl, a null key becomes None.
      withAccessKey(Option(accessKey))

    override def withEdgeDiscovery(edgeDiscovery: Boolean): Server =
      copy(edgeDiscovery = edgeDiscovery)

  }

}
