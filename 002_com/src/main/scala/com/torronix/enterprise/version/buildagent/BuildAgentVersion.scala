package com.torronix.enterprise.version.buildagent

/**
 * A dotted version such as 1.10.7 or 2.0.0-RC1. Numeric parts compare as numbers; a version with
 * a qualifier is older than the same version without one.
 */
final class BuildAgentVersion private (val parts: Vector[Int], val qualifier: Option[String], text: String)
  extends Ordered[BuildAgentVersion] {

  def compare(that: BuildAgentVersion): Int = {
    val n = math.max(parts.size, that.parts.size)
    val diff = (0 until n).map(i => parts.applyOrElse(i, (_: Int) => 0) compare that.parts.applyOrElse(i, (_: Int) => 0)).find(_ != 0)
    diff.getOrElse((qualifier, that.qualifier) match {
      case (None, None) => 0
      case (None, Some(_)) => 1
      case (Some(_), None) => -1
      case (Some(a), Some(b)) => a compare b
    })
  }

  def isAtLeast(other: BuildAgentVersion): Boolean = compare(other) >= 0

  def isOlderThan(other: BuildAgentVersion): Boolean = compare(other) < 0

  def asString(): String = text

  def majorAndMinor(): String = s"${parts.applyOrElse(0, (_: Int) => 0)}.${parts.applyOrElse(1, (_: Int) => 0)}"

  override def equals(o: Any): Boolean = o match {
    case v: BuildAgentVersion => compare(v) == 0
    case _ => false
  }

  override def hashCode: Int = (parts.reverse.dropWhile(_ == 0), qualifier).hashCode

  override def toString: String = text
}

object BuildAgentVersion {

  private val Pattern = """(\d+(?:\.\d+)*)(?:[-.+]?([A-Za-z][\w.+-]*|\d[\w.+-]*))?""".r

  /** Version 0: stands for a tool whose version is not known. */
  val INSTANCE: BuildAgentVersion = parse("0")

  def parse(text: String): BuildAgentVersion = text.trim match {
    case Pattern(numbers, qualifier) => new BuildAgentVersion(numbers.split('.').toVector.map(_.toInt), Option(qualifier), text.trim)
    case _ => throw new IllegalArgumentException(s"Not a version: '$text'")
  }
}

/** The kind of build tool an agent runs in. */
sealed abstract class BuildAgent(val shortName: String, val displayName: String)

object BuildAgent {
  case object SBT extends BuildAgent("sbt", "Develocity sbt plugin")
}

/** The version of the build tool paired with the version of the agent (this plugin). */
final case class BuildAgentToolVersion(toolVersion: BuildAgentVersion, agentVersion: BuildAgentVersion, toolType: BuildAgent)

object BuildAgentToolVersion {
  def of(toolVersion: BuildAgentVersion, agentVersion: BuildAgentVersion): BuildAgentToolVersion =
    BuildAgentToolVersion(toolVersion, agentVersion, BuildAgent.SBT)
}
