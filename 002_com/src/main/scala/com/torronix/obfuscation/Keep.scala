package com.torronix.obfuscation

import scala.annotation.StaticAnnotation

/** Marks a class or member whose name must stay as written (sbt finds the plugin and its keys by name). */
final class Keep extends StaticAnnotation
