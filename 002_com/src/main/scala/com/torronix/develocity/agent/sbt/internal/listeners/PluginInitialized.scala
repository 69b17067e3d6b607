/*
 * Payload-free SbtMessage with one shared instance, so subscribers can match on it by pattern.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

case object PluginInitialized extends SbtMessage
