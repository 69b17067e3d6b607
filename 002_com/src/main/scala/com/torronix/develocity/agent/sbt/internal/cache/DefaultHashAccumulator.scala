/*
 * Adapts a Guava Hasher to both HashAccumulator and the plugin's Hasher API. Each append method
 * feeds one value to the wrapped hasher and returns this for chaining, and each put override
 * forwards to its matching append. hash() finishes the digest. Guava leaves further use after
 * hash() undefined, so call it once, after all values are added.
 */
package com.torronix.develocity.agent.sbt.internal.cache

import com.torronix.develocity.agent.sbt.api.experimental.hash.Hasher
import com.google.common.hash.{HashCode, Hasher => GuavaHasher}
import _root_.java.nio.ByteBuffer
import _root_.java.nio.charset.Charset

class DefaultHashAccumulator(hasher: GuavaHasher) extends HashAccumulator {

  def appendByte(b: Byte): DefaultHashAccumulator = {
    hasher.putByte(b)
    this
  }

  def appendBytes(bytes: Array[Byte]): DefaultHashAccumulator = {
    hasher.putBytes(bytes)
    this
  }

  /**
   * Guava throws IndexOutOfBoundsException when off or len is negative or when off + len exceeds
   * the array length.
   */
  def appendBytesRange(bytes: Array[Byte], off: Int, len: Int): DefaultHashAccumulator = {
    hasher.putBytes(bytes, off, len)
    this
  }

  /**
   * Consumes the buffer's remaining bytes, leaving its position at its limit.
   */
  def appendByteBuffer(bytes: ByteBuffer): DefaultHashAccumulator = {
    hasher.putBytes(bytes)
    this
  }

  def appendShort(s: Short): DefaultHashAccumulator = {
    hasher.putShort(s)
    this
  }

  def appendInt(i: Int): DefaultHashAccumulator = {
    hasher.putInt(i)
    this
  }

  def appendLong(l: Long): DefaultHashAccumulator = {
    hasher.putLong(l)
    this
  }

  def appendFloat(f: Float): DefaultHashAccumulator = {
    hasher.putFloat(f)
    this
  }

  def appendDouble(d: Double): DefaultHashAccumulator = {
    hasher.putDouble(d)
    this
  }

  def appendBoolean(b: Boolean): DefaultHashAccumulator = {
    hasher.putBoolean(b)
    this
  }

  def appendChar(c: Char): DefaultHashAccumulator = {
    hasher.putChar(c)
    this
  }

  /**
   * Feeds each char as two bytes with no charset, so the same text hashes differently than it
   * would through appendString with UTF-8.
   */
  def appendChars(charSequence: CharSequence): DefaultHashAccumulator = {
    hasher.putUnencodedChars(charSequence)
    this
  }

  def appendString(charSequence: CharSequence, charset: Charset): DefaultHashAccumulator = {
    hasher.putString(charSequence, charset)
    this
  }

  override def hash(): HashCode =
    hasher.hash()

  /**
   * Returns this typed as Hasher, so callers of the plugin API chain on the same instance.
   */
  override def putString(charSequence: CharSequence, charset: Charset): Hasher =
    this.appendString(charSequence, charset)

  override def putUnencodedChars(charSequence: CharSequence): Hasher =
    this.appendChars(charSequence)

  override def putChar(c: Char): Hasher =
    this.appendChar(c)

  override def putBoolean(b: Boolean): Hasher =
    this.appendBoolean(b)

  override def putDouble(d: Double): Hasher =
    this.appendDouble(d)

  override def putFloat(f: Float): Hasher =
    this.appendFloat(f)

  override def putLong(l: Long): Hasher =
    this.appendLong(l)

  override def putInt(i: Int): Hasher =
    this.appendInt(i)

  override def putShort(s: Short): Hasher =
    this.appendShort(s)

  override def putBytes(bytes: ByteBuffer): Hasher =
    this.appendByteBuffer(bytes)

  override def putBytes(bytes: Array[Byte], off: Int, len: Int): Hasher =
    this.appendBytesRange(bytes, off, len)

  override def putBytes(bytes: Array[Byte]): Hasher =
    appendBytes(bytes)

  override def putByte(b: Byte): Hasher =
    appendByte(b)
}
