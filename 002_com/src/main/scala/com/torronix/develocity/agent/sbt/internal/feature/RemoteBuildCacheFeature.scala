/*
 * Reports use of the remote build cache as a metric. When the plugin configuration enables the
 * remote cache, it yields a value tagged REMOTE_BUILD_CACHE; otherwise it yields an empty
 * Optional.
 */
package com.torronix.develocity.agent.sbt.internal.feature

import com.torronix.develocity.agent.sbt.internal.PluginContext
import com.torronix.scan.plugin.internal.feature.Feature
import com.torronix.scan.plugin.internal.feature.detection.MetricProvider
import com.torronix.scan.plugin.internal.feature.detection.MetricSet
import com.torronix.scan.plugin.internal.feature.detection.MetricValue

import java.util.{LinkedHashSet, Optional}

class RemoteBuildCacheFeature(private val context: PluginContext,
                              private val ciFeatureDetector: MetricSet) extends MetricProvider {
  override def featureUsage: Optional[MetricValue] =
    // This is a def, so the enabled flag is checked again on each call instead of being fixed when
    // the object is built.
    if (context.getConfiguration.buildCache.remote.enabled)  {
      val set = new LinkedHashSet[AnyRef]
      // The metric value carries a single-element set holding the result of the detector's detect
      // call.
      set.add(ciFeatureDetector.detect)
      Optional.of[MetricValue](new MetricValue(Feature.REMOTE_BUILD_CACHE, set))
    } else Optional.empty[MetricValue]
}
