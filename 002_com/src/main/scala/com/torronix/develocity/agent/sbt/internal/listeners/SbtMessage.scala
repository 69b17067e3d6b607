/*
 * Marker trait with no members; SbtMessageBus publishes only values of this type, and not being
 * sealed, any file may add message kinds.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

trait SbtMessage
