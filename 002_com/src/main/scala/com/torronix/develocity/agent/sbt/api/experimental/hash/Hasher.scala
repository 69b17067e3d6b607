package com.torronix.develocity.agent.sbt.api.experimental.hash

import java.nio.ByteBuffer
import java.nio.charset.Charset

/**
 * Every put method returns this instance, so calls can be chained. putUnencodedChars and putString
 * are separate ways to feed characters, the latter through the given charset. Code that builds a
 * key should keep the same calls, in the same order and through the same overloads, to get the
 * same hash for the same input.
 */
trait Hasher {
  /**
   * Puts a byte into this hasher.
   *
   * @param b the byte
   * @return this instance
   */
  def putByte(b: Byte): Hasher

  /**
   * Puts an array of bytes into this hasher.
   *
   * @param bytes the array of bytes
   * @return this instance
   */
  def putBytes(bytes: Array[Byte]): Hasher

  /**
   * Puts a chunk of an array of bytes into this hasher. {@code bytes[off]} is the first byte in the chunk, and
   * {@code len} specifies the length of the chunk.
   *
   * @param bytes the array that contains the bytes to hash
   * @param off the start offset of the chunk
   * @param len the number of bytes in the chunk
   *
   * @return this instance
   */
  def putBytes(bytes: Array[Byte], off: Int, len: Int): Hasher

  /**
   * Puts a sequence of bytes into this hasher.
   *
   * @param buffer the source buffer
   * @return this instance
   */
  def putBytes(buffer: ByteBuffer): Hasher

  /**
   * Puts a short into this hasher.
   *
   * @param s the short
   * @return this instance
   */
  def putShort(s: Short): Hasher

  /**
   * Puts an int into this hasher.
   *
   * @param i the int
   * @return this instance
   */
  def putInt(i: Int): Hasher

  /**
   * Puts a long into this hasher.
   *
   * @param l the long
   * @return this instance
   */
  def putLong(l: Long): Hasher

  /**
   * Puts a float into this hasher.
   *
   * @param f the float
   * @return this instance
   */
  def putFloat(f: Float): Hasher

  /**
   * Puts a double into this hasher.
   *
   * @param d the double
   * @return this instance
   */
  def putDouble(d: Double): Hasher

  /**
   * Puts a boolean into this hasher.
   *
   * @param b the boolean
   * @return this instance
   */
  def putBoolean(b: Boolean): Hasher

  /**
   * Puts a character into this hasher.
   *
   * @return this instance
   */
  def putChar(c: Char): Hasher

  /**
   * Puts a sequence of characters into this hasher.
   *
   * @param charSequence the characters
   * @return this instance
   */
  def putUnencodedChars(charSequence: CharSequence): Hasher

  /**
   * Puts a sequence of characters into this hasher, using the given charset.
   *
   * @param charSequence the characters
   * @param charset the charset
   * @return this instance
   */
  def putString(charSequence: CharSequence, charset: Charset): Hasher
}
