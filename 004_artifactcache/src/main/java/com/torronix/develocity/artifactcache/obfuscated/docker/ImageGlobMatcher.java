/*
 * Turns each exclude pattern into a regular expression in which every '*' becomes ".*" and all
 * other text is matched literally. It then reports which original pattern, in list order, first
 * matches an entire image reference.
 */
package com.torronix.develocity.artifactcache.obfuscated.docker;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

/** The {@code --docker-exclude} patterns, where '*' matches anything, matched against a whole image reference. */
public final class ImageGlobMatcher {

  private final List<String> globs;
  /**
   * Kept at the same indexes as globs, so the text of the matching pattern can be returned.
   */
  private final List<Pattern> patterns;

  private ImageGlobMatcher(List<String> globs) {
    this.globs = List.copyOf(globs);
    this.patterns = this.globs.stream().map(ImageGlobMatcher::toPattern).toList();
  }

  public static ImageGlobMatcher empty() {
    return new ImageGlobMatcher(List.of());
  }

  /** Blank patterns are dropped. */
  public static ImageGlobMatcher of(List<String> globs) {
    return new ImageGlobMatcher(globs.stream().map(String::strip).filter(glob -> !glob.isEmpty()).toList());
  }

  /** The first pattern that matches {@code reference}, if any. */
  public Optional<String> firstMatchingGlob(String reference) {
    for (int i = 0; i < patterns.size(); i++) {
      // matches() requires the whole reference to match, so "nginx" does not match "nginx:latest".
      if (patterns.get(i).matcher(reference).matches()) {
        return Optional.of(globs.get(i));
      }
    }
    return Optional.empty();
  }

  private static Pattern toPattern(String glob) {
    StringBuilder regex = new StringBuilder();
    for (String part : glob.split("\\*", -1)) {
      // A quoted empty part is still non-empty text, so a leading '*' as in "*:dev" also gets its
      // ".*".
      if (!regex.isEmpty()) {
        regex.append(".*");
      }
      regex.append(Pattern.quote(part));
    }
    return Pattern.compile(regex.toString());
  }
}
