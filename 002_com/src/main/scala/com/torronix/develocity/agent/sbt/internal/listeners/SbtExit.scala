/*
 * Payload-free SbtMessage singleton; being a case object gives it pattern matching and a readable
 * toString.
 */
package com.torronix.develocity.agent.sbt.internal.listeners

case object SbtExit extends SbtMessage
