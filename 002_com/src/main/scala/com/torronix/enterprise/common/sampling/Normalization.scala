package com.torronix.enterprise.common.sampling

/** Samples scaled to whole percents (0 to 100) of their largest value, which is kept beside them. */
object Normalization {

  final case class NormalizedSamples(values: Array[Byte], maxValue: Long)

  def normalize(samples: Seq[Long]): NormalizedSamples = {
    val max = if (samples.isEmpty) 0L else samples.max
    NormalizedSamples(samples.map(v => if (max <= 0) 0.toByte else math.round(v.max(0L) * 100.0 / max).toByte).toArray, max)
  }
}
