/*
 * Chooses how remote build cache requests are authenticated: configured username and password take
 * precedence, then an access key the scan session holds for the cache host, and otherwise no
 * authentication.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache

import com.torronix.develocity.agent.sbt.api.configuration.RemoteBuildCache.UsernameAndPassword
import com.torronix.develocity.agent.sbt.internal.SbtContext
import com.torronix.scan.agent.common.server.BuildCacheAddress

import sbt.util.InterfaceUtil.toOption

object AuthenticatorFactory {

  def create(usernameAndPassword: Option[UsernameAndPassword], address: BuildCacheAddress, context: SbtContext): RemoteBuildCacheAuthenticator = {
    // The host lookup runs only when no credentials are configured, so a stored access key is
    // ignored once a username and password are present.
    usernameAndPassword
      .map(new RemoteBuildCacheAuthenticator.UsernameAndPasswordAuthenticator(_))
      .orElse(toOption(context.getScanSession.findAccessKey(address.value.host)).map(new RemoteBuildCacheAuthenticator.AccessKeyAuthenticator(_)))
      .getOrElse(RemoteBuildCacheAuthenticator.NoopAuthenticator)
  }

}
