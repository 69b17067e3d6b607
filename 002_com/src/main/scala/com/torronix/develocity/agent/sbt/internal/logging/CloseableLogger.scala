/*
 * Joins the sbt Logger with AutoCloseable so one type can be both logged to and closed.
 */
package com.torronix.develocity.agent.sbt.internal.logging

import sbt.util.Logger

abstract class CloseableLogger extends Logger with AutoCloseable
