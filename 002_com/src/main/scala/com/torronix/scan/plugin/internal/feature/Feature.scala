package com.torronix.scan.plugin.internal.feature

import java.util.Optional

/** A plugin feature whose use is counted in the daily users report. */
sealed abstract class Feature(val id: String)

object Feature {
  /** The build itself; its value names the environment it runs in. */
  case object BUILD extends Feature("build")
  case object LOCAL_BUILD_CACHE extends Feature("local-build-cache")
  case object REMOTE_BUILD_CACHE extends Feature("remote-build-cache")
}

package detection {

  import com.torronix.scan.plugin.internal.buildscan.metrics.MetricSources

  /** A feature in use, with what was detected about its use. */
  final class MetricValue(val feature: Feature, val values: java.util.Set[AnyRef])

  /** Tells whether, and how, a feature is used in this build. */
  trait MetricProvider {
    def featureUsage: Optional[MetricValue]
  }

  /** Detects the environment the build runs in from the sources: the first that applies names it. */
  final class MetricSet private (sources: Seq[MetricSources.Source]) {
    def detect: AnyRef = sources.find(_.applies).fold(MetricSet.Local)(_.name)
  }

  object MetricSet {
    val Local = "local"

    def of(sources: Seq[MetricSources.Source]): MetricSet = new MetricSet(sources)
  }
}
