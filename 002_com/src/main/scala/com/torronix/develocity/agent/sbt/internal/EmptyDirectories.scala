/*
 * Directory source whose `asDirectories` returns None, as it isn't SbtDirectories.
 */
package com.torronix.develocity.agent.sbt.internal

case object EmptyDirectories extends DirectorySource
