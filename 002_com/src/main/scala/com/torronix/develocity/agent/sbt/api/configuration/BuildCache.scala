package com.torronix.develocity.agent.sbt.api.configuration

/**
 * Encapsulates configuration of both the local and remote build caches.
 */
sealed trait BuildCache {

  /**
   * Configuration of the local build cache.
   *
   * @return local build cache configuration
   */
  def local: LocalBuildCache

  /**
   * Return a copy of this configuration replacing the local build cache configuration with the given one.
   *
   * @param local the new local build cache configuration
   * @return copy of this configuration containing the given local build cache configuration
   */
  def withLocal(local: LocalBuildCache): BuildCache

  /**
   * Configuration of the remote build cache.
   *
   * @return remote build cache configuration
   */
  def remote: RemoteBuildCache

  /**
   * Return a copy of this configuration replacing the remote build cache configuration with the given one.
   *
   * @param remote the new remote build cache configuration
   * @return copy of this configuration containing the given remote build cache configuration
   */
  def withRemote(remote: RemoteBuildCache): BuildCache

  /**
   * Whether a snapshot of the task outputs is enforced before they are uploaded to the build cache.
   *
   * @return whether the requireClean configuration is enabled
   */
  def requireClean: Boolean

  /**
   * Return a copy of this configuration replacing enforcement of snapshotting task outputs before they are uploaded to
   * the build cache with the given parameter.
   *
   * @param requireClean the new requireClean configuration
   * @return copy of this configuration containing the given requireClean configuration
   */
  def withRequireClean(requireClean: Boolean): BuildCache
}

object BuildCache {

  /**
   * Hidden behind the sealed trait so callers must go through apply or default; as a case class it
   * gets equality over all three fields.
   */
  private case class BuildCacheImpl(
    override val local: LocalBuildCache,
    override val remote: RemoteBuildCache,
    override val requireClean: Boolean
  ) extends BuildCache {
    /**
     * Each with method builds a new instance through copy and leaves the receiver unchanged, so a
     * configuration held elsewhere is never altered.
     */
    override def withLocal(local: LocalBuildCache): BuildCache = copy(local = local)
    override def withRemote(remote: RemoteBuildCache): BuildCache = copy(remote = remote)
    override def withRequireClean(requireClean: Boolean): BuildCache = copy(requireClean = requireClean)
  }

  /**
   * Internal default built from the nested default configurations rather than their public
   * factories; requireClean stays true to match the default of apply.
   */
  private[develocity] def default: BuildCache = {
    BuildCacheImpl(LocalBuildCache.default, RemoteBuildCache.default, requireClean = true)
  }

  /**
   * Factory for creating new [[com.torronix.develocity.agent.sbt.api.configuration.BuildCache BuildCache]] instances, where
   * optional parameters can be omitted. If omitted, the default values shown below are assumed.
   *
   * @param local        The local build cache configuration.
   * @param remote       The remote build cache configuration.
   * @param requireClean Whether a snapshot of the task outputs is enforced before they are uploaded to the build cache.
   * @return a new `BuildCache` instance
   */
  def apply(
    local: LocalBuildCache = LocalBuildCache(),
    remote: RemoteBuildCache = RemoteBuildCache(),
    requireClean: Boolean = true
  ): BuildCache = {
    BuildCacheImpl(local, remote, requireClean)
  }

}
