package com.torronix.develocity.agent.sbt.internal.buildcache

import com.torronix.develocity.agent.sbt.api.configuration.RemoteBuildCache.UsernameAndPassword
import com.torronix.enterprise.agent.buildcache.client.BuildCacheClientConfigurer

/**
 * Implementations return the configurer so calls can stay chained; returning the same builder is
 * allowed.
 */
trait RemoteBuildCacheAuthenticator {
  def authenticate(builder: BuildCacheClientConfigurer): BuildCacheClientConfigurer
}

object RemoteBuildCacheAuthenticator {

  /**
   * Used when neither credentials nor an access key are available; the builder passes through
   * unchanged.
   */
  object NoopAuthenticator extends RemoteBuildCacheAuthenticator {
    override def authenticate(builder: BuildCacheClientConfigurer): BuildCacheClientConfigurer = builder
  }

  class UsernameAndPasswordAuthenticator(credentials: UsernameAndPassword) extends RemoteBuildCacheAuthenticator {
    override def authenticate(builder: BuildCacheClientConfigurer): BuildCacheClientConfigurer =
      builder.credentials(credentials.username, credentials.password)
  }

  /**
   * The key is handed to the builder as given, with no check for blank values.
   */
  class AccessKeyAuthenticator(accessKey: String) extends RemoteBuildCacheAuthenticator {
    override def authenticate(builder: BuildCacheClientConfigurer): BuildCacheClientConfigurer =
      builder.accessKey(accessKey)
  }

}
