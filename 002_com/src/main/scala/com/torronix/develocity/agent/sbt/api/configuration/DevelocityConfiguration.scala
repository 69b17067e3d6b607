/*
 * Holds the sbt agent's settings as an immutable value: the trait exposes seven settings, and each
 * with-method returns a new value through case-class copy, leaving the receiver unchanged. The
 * implementation is private, so values come only from apply or the package-restricted default and
 * change only through the with-methods. apply takes no TestRetry and wraps the given
 * TestRetryConfiguration in an adapter instead. default takes TestRetry.default directly.
 */
package com.torronix.develocity.agent.sbt.api.configuration

import java.io.File

sealed trait DevelocityConfiguration {

  def storageDirectory: Option[File]

  def server: Server

  def buildScan: BuildScan

  def projectId: ProjectId

  def testRetryConfiguration: TestRetryConfiguration

  def testRetry: TestRetry

  def buildCache: BuildCache

  def withStorageDirectory(storageDirectory: Option[File]): DevelocityConfiguration

  def withStorageDirectory(storageDirectory: File): DevelocityConfiguration

  def withServer(server: Server): DevelocityConfiguration

  def withBuildScan(buildScan: BuildScan): DevelocityConfiguration

  def withProjectId(projectId: ProjectId): DevelocityConfiguration

  def withTestRetryConfiguration(testRetryConfiguration: TestRetryConfiguration): DevelocityConfiguration

  def withTestRetry(testRetry: TestRetry): DevelocityConfiguration

  def withBuildCache(buildCache: BuildCache): DevelocityConfiguration

}

object DevelocityConfiguration {

  /**
   * Visible only inside the develocity package. It uses each component's own default rather than
   * the no-argument constructors that apply falls back on, and it does not derive testRetry from
   * the retry configuration.
   */
  private[develocity] def default: DevelocityConfiguration =
    DevelocityConfigurationImpl(
      None,
      Server.default,
      BuildScan.default,
      ProjectId.Anonymous,
      TestRetryConfiguration.default,
      TestRetry.default,
      BuildCache.default
    )

  /**
   * Callers cannot pass a TestRetry here, so it always starts as an adapter over
   * testRetryConfiguration and the two accessors agree.
   */
  def apply(
    storageDirectory: Option[File] = None,
    server: Server = Server(),
    buildScan: BuildScan = BuildScan(),
    projectId: ProjectId = ProjectId.Anonymous,
    testRetryConfiguration: TestRetryConfiguration = TestRetryConfiguration(),
    buildCache: BuildCache = BuildCache()
  ): DevelocityConfiguration =
    DevelocityConfigurationImpl(
      storageDirectory = storageDirectory,
      server = server,
      buildScan = buildScan,
      projectId = projectId,
      testRetryConfiguration = testRetryConfiguration,
      testRetry = TestRetry.TestRetryAdapter(testRetryConfiguration),
      buildCache = buildCache
    )

  /**
   * Private, so code outside this object cannot call its constructor or copy and must use the
   * trait's with-methods.
   */
  private case class DevelocityConfigurationImpl(
    override val storageDirectory: Option[File],
    override val server: Server,
    override val buildScan: BuildScan,
    override val projectId: ProjectId,
    override val testRetryConfiguration: TestRetryConfiguration,
    override val testRetry: TestRetry,
    override val buildCache: BuildCache
  ) extends DevelocityConfiguration {

    override def withStorageDirectory(storageDirectory: Option[File]): DevelocityConfiguration =
      copy(storageDirectory = storageDirectory)

    /**
     * Option.apply turns a null file into None, so passing null clears the storage directory
     * instead of storing null.
     */
    override def withStorageDirectory(storageDirectory: File): DevelocityConfiguration =
      withStorageDirectory(Option(storageDirectory))

    override def withServer(server: Server): DevelocityConfiguration =
      copy(server = server)

    override def withBuildScan(buildScan: BuildScan): DevelocityConfiguration =
      copy(buildScan = buildScan)

    override def withProjectId(projectId: ProjectId): DevelocityConfiguration =
      copy(projectId = projectId)

    // Merges the given configuration into the current test retry settings
    override def withTestRetryConfiguration(testRetryConfiguration: TestRetryConfiguration): DevelocityConfiguration =
      // Both testRetry and the testRetryConfiguration field are replaced, so the two accessors
      // stay in agreement afterwards.
      copy(testRetryConfiguration = testRetryConfiguration, testRetry = TestRetry.TestRetryAdapter(testRetry, testRetryConfiguration))

    /**
     * Replaces only testRetry; testRetryConfiguration keeps its previous value.
     */
    override def withTestRetry(testRetry: TestRetry): DevelocityConfiguration =
      copy(testRetry = testRetry)

    override def withBuildCache(buildCache: BuildCache): DevelocityConfiguration =
      copy(buildCache = buildCache)
  }
}
