package com.torronix.develocity.agent.sbt.api.configuration

/**
 * The project a build belongs to, sent with build scans and remote build cache requests. A build
 * that names none is anonymous.
 */
sealed trait ProjectId

object ProjectId {

  case object Anonymous extends ProjectId

  final case class NamedProject(identifier: String) extends ProjectId

  def apply(identifier: String): ProjectId = NamedProject(identifier)

}
