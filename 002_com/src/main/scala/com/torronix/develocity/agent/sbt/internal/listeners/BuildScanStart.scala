/*
 * Defines an SbtMessage with no fields; as a case object it has one shared instance.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

case object BuildScanStart extends SbtMessage
