package com.torronix.develocity.agent.sbt.api.configuration

/**
 * Functions applied to personal data before it goes into a build scan: the user name, the host
 * names, the IP addresses and the names of processes outside the build. Each is the identity
 * unless given.
 */
sealed trait Obfuscation {
  def username: String => String
  def hostname: String => String
  def ipAddresses: Seq[String] => Seq[String]
  def externalProcessName: String => String
}

object Obfuscation {

  private[develocity] def default: Obfuscation = Obfuscation()

  def apply(
    username: String => String = identity,
    hostname: String => String = identity,
    ipAddresses: Seq[String] => Seq[String] = identity,
    externalProcessName: String => String = identity
  ): Obfuscation =
    ObfuscationImpl(username, hostname, ipAddresses, externalProcessName)

  private case class ObfuscationImpl(
    override val username: String => String,
    override val hostname: String => String,
    override val ipAddresses: Seq[String] => Seq[String],
    override val externalProcessName: String => String
  ) extends Obfuscation

}
