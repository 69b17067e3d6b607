package com.torronix.develocity.agent.sbt.api.configuration

/**
 * Configuration of the remote build cache: whether it is used, whether builds store to it, and
 * the server it lives on.
 */
sealed trait RemoteBuildCache {

  /**
   * Whether to use the remote build cache
   */
  def enabled: Boolean

  /**
   * Whether to store build output in the remote build cache
   */
  def storeEnabled: Boolean

  /**
   * The remote build cache server
   */
  def server: RemoteBuildCacheServer

  def withEnabled(enabled: Boolean): RemoteBuildCache
  def withStoreEnabled(storeEnabled: Boolean): RemoteBuildCache
  def withServer(server: RemoteBuildCacheServer): RemoteBuildCache
}

object RemoteBuildCache {

  /**
   * The credentials sent to the remote build cache server.
   */
  final case class UsernameAndPassword(username: String, password: String)

  /**
   * Holds the same values as calling the public apply with no arguments.
   */
  private[develocity] def default: RemoteBuildCache =
    RemoteBuildCacheImpl(enabled = true, storeEnabled = true, RemoteBuildCacheServer.default)

  def apply(enabled: Boolean = true, storeEnabled: Boolean = true, server: RemoteBuildCacheServer = RemoteBuildCacheServer()): RemoteBuildCache =
    RemoteBuildCacheImpl(enabled, storeEnabled, server)

  /**
   * Private, so instances come only from apply or default; each with* method returns a changed
   * copy and leaves the receiver unchanged.
   */
  private case class RemoteBuildCacheImpl(
    override val enabled: Boolean,
    override val storeEnabled: Boolean,
    override val server: RemoteBuildCacheServer
  ) extends RemoteBuildCache {
    override def withEnabled(enabled: Boolean): RemoteBuildCache = copy(enabled = enabled)
    override def withStoreEnabled(storeEnabled: Boolean): RemoteBuildCache = copy(storeEnabled = storeEnabled)
    override def withServer(server: RemoteBuildCacheServer): RemoteBuildCache = copy(server = server)
  }
}
