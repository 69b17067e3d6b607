/*
 * Pairs a request address with an optional location string for the remote cache.
 */
package com.torronix.develocity.agent.sbt.internal.buildcache.cache2

import com.torronix.scan.agent.common.http.RequestAddress

case class RemoteBuildCacheDetails(requestAddress: RequestAddress, location: Option[String])
