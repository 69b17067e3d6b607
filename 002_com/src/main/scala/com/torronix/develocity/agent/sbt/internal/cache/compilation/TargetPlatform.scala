/*
 * Three independent target flags; a plain class, so equality is by reference.
 */
package com.torronix.develocity.agent.sbt.internal.cache.compilation

class TargetPlatform(val isScala3: Boolean, val isJS: Boolean, val isNative: Boolean)
