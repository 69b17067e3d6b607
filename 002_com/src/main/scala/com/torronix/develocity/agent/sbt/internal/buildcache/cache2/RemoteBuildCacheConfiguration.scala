package com.torronix.develocity.agent.sbt.internal.buildcache.cache2

import com.torronix.develocity.agent.sbt.api.configuration.{ProjectId, RemoteBuildCache}
import com.torronix.develocity.agent.sbt.internal.buildcache.status.{Available, AvailabilityListener, Status}
import com.torronix.scan.agent.common.http.proxy.ProxySettings

import java.time.Duration

/**
 * Remote cache settings; credentials is a val, so it is computed once at construction from the two
 * optional inputs.
 */
case class RemoteBuildCacheConfiguration(cacheability: Status,
                                         storeEnabled: Boolean,
                                         details: Option[RemoteBuildCacheDetails],
                                         proxies: List[ProxySettings],
                                         usernameAndPassword: Option[RemoteBuildCache.UsernameAndPassword],
                                         accessKey: Option[String],
                                         allowUntrustedServer: Boolean,
                                         allowInsecureProtocol: Boolean,
                                         useExpectContinue: Boolean,
                                         userAgent: String,
                                         projectId: ProjectId)
  extends AvailabilityListener {

  /** Starts from the status; a cache found unusable later is set unavailable. */
  @volatile private var available: Boolean = Available == cacheability

  override def setAvailable(available: Boolean): Unit = this.available = available

  override def getStatus: Status = cacheability

  def active: Boolean = available

  /** Request timeout and retries of the remote cache client: the configuration API sets neither, so the client's own. */
  val timeout: Duration = Duration.ofSeconds(30)

  val retries: Int = 0


  // Username and password take precedence over an access key
  val credentials: Option[Either[RemoteBuildCache.UsernameAndPassword, String]] = {
    // If both are set, the result is Left holding the pair and the key is ignored; if neither is
    // set, it is None.
    usernameAndPassword.map(Left.apply)
      .orElse(accessKey.map(Right.apply))
  }
}
