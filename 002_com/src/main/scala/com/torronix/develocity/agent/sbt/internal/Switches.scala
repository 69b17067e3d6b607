/*
 * Six independent boolean flags carried together as one immutable value.
 */
package com.torronix.develocity.agent.sbt.internal

case class Switches(useCoursier: Boolean, offline: Boolean, turbo: Boolean, parallelExecution: Boolean, semanticdbEnabled: Boolean, interactiveMode: Boolean)
