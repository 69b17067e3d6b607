/*
 * SbtMessage that carries no data; as a case object, it has exactly one instance.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

case object BuildCancelled extends SbtMessage
