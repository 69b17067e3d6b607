/*
 * Defines how a build cache client builder gets its credentials. The three implementations do
 * nothing, set a username and password, or set an access key. fromCredentials picks one of them
 * from an optional Either.
 */
package com.torronix.develocity.agent.sbt.internal.cache

import com.torronix.develocity.agent.sbt.api.configuration.RemoteBuildCache.UsernameAndPassword
import com.torronix.enterprise.agent.buildcache.client.{RemoteClientBuilder => BuildCacheClientConfigurer}

trait Authenticator {
  /**
   * Implementations return the configurer so the call can sit inside a fluent builder chain.
   */
  def authenticate(builder: BuildCacheClientConfigurer): BuildCacheClientConfigurer
}

object Authenticator {

  /** Username and password (Left) or an access key (Right); none leaves requests unauthenticated. */
  def fromCredentials(credentials: Option[Either[UsernameAndPassword, String]]): Authenticator = credentials match {
    case Some(Left(usernameAndPassword)) => new UsernameAndPasswordAuthenticator(usernameAndPassword)
    case Some(Right(accessKey)) => new AccessKeyAuthenticator(accessKey)
    case None => NoopAuthenticator
  }

  object NoopAuthenticator extends Authenticator {
    /**
     * The builder is returned unchanged, so requests go out with no credentials.
     */
    override def authenticate(builder: BuildCacheClientConfigurer): BuildCacheClientConfigurer = builder
  }

  class UsernameAndPasswordAuthenticator(credentials: UsernameAndPassword) extends Authenticator {
    override def authenticate(builder: BuildCacheClientConfigurer): BuildCacheClientConfigurer =
      builder.credentials(credentials.username, credentials.password)
  }

  class AccessKeyAuthenticator(accessKey: String) extends Authenticator {
    override def authenticate(builder: BuildCacheClientConfigurer): BuildCacheClientConfigurer =
      builder.accessKey(accessKey)
  }

}
