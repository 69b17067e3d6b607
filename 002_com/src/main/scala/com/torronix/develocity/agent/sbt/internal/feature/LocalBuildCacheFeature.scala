/*
 * Reports use of the local build cache as a metric. It yields a value tagged LOCAL_BUILD_CACHE
 * only when the plugin configuration enables the local cache, and nothing otherwise.
 */
package com.torronix.develocity.agent.sbt.internal.feature

import com.torronix.develocity.agent.sbt.internal.PluginContext
import com.torronix.scan.plugin.internal.feature.Feature
import com.torronix.scan.plugin.internal.feature.detection.MetricProvider
import com.torronix.scan.plugin.internal.feature.detection.MetricSet
import com.torronix.scan.plugin.internal.feature.detection.MetricValue

import java.util.{LinkedHashSet, Optional}

class LocalBuildCacheFeature(private val context: PluginContext,
                             private val ciFeatureDetector: MetricSet) extends MetricProvider {
  override def featureUsage: Optional[MetricValue] =
    // The configuration is read on every call, so the result follows the configuration at the time
    // featureUsage runs, not at construction.
    if (context.getConfiguration.buildCache.local.enabled)  {
      val set = new LinkedHashSet[AnyRef]
      // The set always holds exactly one element: whatever the injected detector's detect call
      // returns.
      set.add(ciFeatureDetector.detect)
      Optional.of[MetricValue](new MetricValue(Feature.LOCAL_BUILD_CACHE, set))
    } else Optional.empty[MetricValue]
}
