package com.torronix.scan.plugin.internal.usage.metrics

import java.util.{LinkedHashSet, Optional}

import com.torronix.scan.plugin.internal.feature.Feature
import com.torronix.scan.plugin.internal.feature.detection.{MetricProvider, MetricValue}

object MetricSource {
  /** The build's own entry: the environment the set detects. */
  def of(set: com.torronix.scan.plugin.internal.feature.detection.MetricSet): MetricProvider = new MetricProvider {
    override def featureUsage: Optional[MetricValue] = {
      val values = new LinkedHashSet[AnyRef]()
      values.add(set.detect)
      Optional.of(new MetricValue(Feature.BUILD, values))
    }
  }
}

/** The features in use, from the providers that report one. */
final class FeatureUsages(val features: Seq[MetricValue])

object SenderFactory {
  def create(providers: MetricProvider*): FeatureUsages =
    new FeatureUsages(providers.flatMap(p => if (p.featureUsage.isPresent) Some(p.featureUsage.get) else None))
}
