/*
 * Holds an immutable build scan configuration. The sealed trait exposes the settings and the withX
 * methods, and the private case class BuildScanImpl is the only implementation, so callers get one
 * through BuildScan.apply or the package-private default and then chain withX calls. Each withX
 * returns a new instance made by copy and leaves the receiver unchanged. The single-entry methods
 * (tag, link, value and their withX forms) read the current collection, add one entry and hand the
 * result to the matching whole-collection setter, so every change ends in exactly one copy.
 */
package com.torronix.develocity.agent.sbt.api.configuration
import java.net.URL

sealed trait BuildScan {
  def publishing: Publishing
  def backgroundUpload: Boolean
  def termsOfUse: Option[(URL, Boolean)]
  def tags: Set[String]
  def links: Map[String, URL]
  def values: Map[String, String]
  def obfuscation: Obfuscation
  def capture: Capture

  def withPublishing(publishing: Publishing): BuildScan
  def withBackgroundUpload(backgroundUpload: Boolean): BuildScan
  def withTermsOfUse(termsOfUse: Option[(URL, Boolean)]): BuildScan
  def withTermsOfUse(termsOfUse: (URL, Boolean)): BuildScan
  def withTags(tags: Set[String]): BuildScan
  def tag(tag: String): BuildScan
  def withTag(tag: String): BuildScan
  def withLinks(links: Map[String, URL]): BuildScan
  def link(link: String, url: URL): BuildScan
  def withLink(link: String, url: URL): BuildScan
  def withValues(values: Map[String, String]): BuildScan
  def value(key: String, value: String): BuildScan
  def withValue(key: String, value: String): BuildScan
  def withObfuscation(obfuscation: Obfuscation): BuildScan
  def withCapture(capture: Capture): BuildScan
}

object BuildScan {
  /**
   * Package-private starting point built from the default members of Publishing and the nested
   * setting companions, whereas apply defaults to Publishing.onlyIf with an always-true predicate
   * and freshly constructed nested settings.
   */
  private[develocity] def default: BuildScan =
    BuildScanImpl(Publishing.default, backgroundUpload = true, None, Set.empty, Map.empty, Map.empty, Obfuscation.default, Capture.default)
  /**
   * Public factory in which every parameter has a default, so BuildScan() gives background upload
   * on, no terms of use, and empty tags, links and values.
   */
  def apply(publishing: Publishing = Publishing.onlyIf(Function.const(true)), backgroundUpload: Boolean = true, termsOfUse: Option[(URL, Boolean)] = None, tags: Set[String] = Set.empty, links: Map[String, URL] = Map.empty, values: Map[String, String] = Map.empty, obfuscation: Obfuscation = Obfuscation(), capture: Capture = Capture()): BuildScan =
    BuildScanImpl(publishing, backgroundUpload, termsOfUse, tags, links, values, obfuscation, capture)

  private case class BuildScanImpl(
    override val publishing: Publishing,
    override val backgroundUpload: Boolean,
    override val termsOfUse: Option[(URL, Boolean)],
    override val tags: Set[String],
    override val links: Map[String, URL],
    override val values: Map[String, String],
    override val obfuscation: Obfuscation,
    override val capture: Capture
  ) extends BuildScan {
    override def withPublishing(publishing: Publishing): BuildScan = {
      copy(publishing = publishing)
    }

    override def withBackgroundUpload(backgroundUpload: Boolean): BuildScan = {
      copy(backgroundUpload = backgroundUpload)
    }

    override def withTermsOfUse(termsOfUse: Option[(URL, Boolean)]): BuildScan = {
      copy(termsOfUse = termsOfUse)
    }

    /**
     * Option.apply wraps the pair in Some, or yields None if the pair is null, so a null argument
     * clears the terms of use.
     */
    override def withTermsOfUse(termsOfUse: (URL, Boolean)): BuildScan = {
      withTermsOfUse(Option(termsOfUse))
    }

    override def withTags(tags: Set[String]): BuildScan = {
      copy(tags = tags)
    }

    /**
     * Set + keeps one copy of each element, so adding a tag that is already present returns an
     * equal configuration.
     */
    override def withTag(tag: String): BuildScan = {
      withTags(tags + tag)
    }

    /**
     * Alias for withTag; link and value below delegate to their withX forms in the same way.
     */
    override def tag(tag: String): BuildScan = {
      withTag(tag)
    }

    override def withLinks(links: Map[String, URL]): BuildScan = {
      copy(links = links)
    }

    /**
     * Map + replaces an existing key: if links holds "ci" -> a, then withLink("ci", b) leaves only
     * "ci" -> b.
     */
    override def withLink(link: String, url: URL): BuildScan = {
      withLinks(links + (link -> url))
    }

    override def link(link: String, url: URL): BuildScan = {
      withLink(link, url)
    }

    override def withValues(values: Map[String, String]): BuildScan = {
      copy(values = values)
    }

    /**
     * A repeated key overwrites the earlier value, following the same rule as withLink.
     */
    override def withValue(key: String, value: String): BuildScan = {
      withValues(values + (key -> value))
    }

    override def value(key: String, value: String): BuildScan = {
      withValue(key, value)
    }

    override def withObfuscation(obfuscation: Obfuscation): BuildScan = {
      copy(obfuscation = obfuscation)
    }

    override def withCapture(capture: Capture): BuildScan = {
      copy(capture = capture)
    }
  }
}
