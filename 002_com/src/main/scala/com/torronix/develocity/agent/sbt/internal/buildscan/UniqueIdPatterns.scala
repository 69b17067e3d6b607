package com.torronix.develocity.agent.sbt.internal.buildscan

import java.nio.ByteBuffer
import java.util.UUID

import com.google.common.io.BaseEncoding

/**
 * Generates random ids as unpadded lower-case base32 strings.
 */
object UniqueIdPatterns extends Serializable {
  val pattern = "^[a-z2-7]{26}$".r

  val encoding: BaseEncoding = {
    BaseEncoding.base32().lowerCase().omitPadding()
  }

  /**
   * The id of this build invocation (the running sbt), made on first use and kept until sbt exits.
   */
  lazy val current: Invocation = Invocation(newId().id)

  final case class Invocation(key: String)

  /**
   * The 128 UUID bits fill 16 bytes. Base32 without padding yields ceil(128/5) = 26 characters,
   * which matches pattern.
   */
  def newId(): UniqueId = {
    val uuid = UUID.randomUUID()
    val bs = new Array[Byte](16)
    ByteBuffer.wrap(bs).putLong(uuid.getMostSignificantBits).putLong(uuid.getLeastSignificantBits)
    new UniqueId(encoding.encode(bs))
  }

}
