/*
 * Holds the connection settings for the remote build cache server as an immutable value. apply
 * fills every setting that is not passed: no URL, no credentials, and all three flags off. Each
 * with method returns a copy that differs only in that one setting, so calls chain. For example,
 * RemoteBuildCacheServer().withAllowUntrusted(true).withUrl(Some(u)) keeps the other three
 * defaults.
 */
package com.torronix.develocity.agent.sbt.api.configuration

import java.net.URL

import com.torronix.develocity.agent.sbt.api.configuration.RemoteBuildCache.UsernameAndPassword

/**
 * The server of the remote build cache and how to connect to it. Without a URL the cache of the
 * Develocity server is used.
 */
sealed trait RemoteBuildCacheServer {

  def url: Option[URL]
  def allowUntrusted: Boolean
  def allowInsecureProtocol: Boolean
  def useExpectContinue: Boolean
  def usernameAndPassword: Option[UsernameAndPassword]

  def withUrl(url: Option[URL]): RemoteBuildCacheServer
  def withAllowUntrusted(allowUntrusted: Boolean): RemoteBuildCacheServer
  def withAllowInsecureProtocol(allowInsecureProtocol: Boolean): RemoteBuildCacheServer
  def withUseExpectContinue(useExpectContinue: Boolean): RemoteBuildCacheServer
  def withUsernameAndPassword(usernameAndPassword: Option[UsernameAndPassword]): RemoteBuildCacheServer

}

object RemoteBuildCacheServer {

  /**
   * Holds the same values as apply with no arguments; RemoteBuildCache.default builds on it.
   */
  private[develocity] def default: RemoteBuildCacheServer = RemoteBuildCacheServer()

  def apply(
    url: Option[URL] = None,
    allowUntrusted: Boolean = false,
    allowInsecureProtocol: Boolean = false,
    useExpectContinue: Boolean = false,
    usernameAndPassword: Option[UsernameAndPassword] = None): RemoteBuildCacheServer =
    RemoteBuildCacheServerImpl(url, allowUntrusted, allowInsecureProtocol, useExpectContinue, usernameAndPassword)

  /**
   * Private, so every instance comes from apply. Its case-class copy backs the with methods and
   * leaves the receiver unchanged.
   */
  private case class RemoteBuildCacheServerImpl(
      url: Option[URL],
      allowUntrusted: Boolean,
      allowInsecureProtocol: Boolean,
      useExpectContinue: Boolean,
      usernameAndPassword: Option[UsernameAndPassword])
    extends RemoteBuildCacheServer {

    override def withUrl(url: Option[URL]): RemoteBuildCacheServer =
      copy(url = url)

    override def withAllowUntrusted(allowUntrusted: Boolean): RemoteBuildCacheServer =
      copy(allowUntrusted = allowUntrusted)

    override def withAllowInsecureProtocol(allowInsecureProtocol: Boolean): RemoteBuildCacheServer =
      copy(allowInsecureProtocol = allowInsecureProtocol)

    override def withUseExpectContinue(useExpectContinue: Boolean): RemoteBuildCacheServer =
      copy(useExpectContinue = useExpectContinue)

    /**
     * Takes an Option, so passing None removes credentials that were set earlier.
     */
    override def withUsernameAndPassword(usernameAndPassword: Option[UsernameAndPassword]): RemoteBuildCacheServer =
      copy(usernameAndPassword = usernameAndPassword)

  }

}
