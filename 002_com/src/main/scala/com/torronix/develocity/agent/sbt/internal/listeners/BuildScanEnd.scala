/*
 * Defines an SbtMessage whose single Boolean field, buildFailed, marks the build's outcome.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

case class BuildScanEnd(buildFailed: Boolean) extends SbtMessage
