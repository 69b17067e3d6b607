package com.torronix.develocity.artifactcache.obfuscated.docker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingIterator;
import com.torronix.develocity.artifactcache.obfuscated.support.JsonMapper;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What the daemon's event log says about the time after a given instant: whether the log covers
 * all of it, how many events there were, and which images they named.
 *
 * <p>{@code complete} is false when the log holds {@link #MAX_EVENTS} or more entries and none of
 * them reaches back to the window start, so the log may have been cut off.
 */
public record DockerEventSummary(boolean complete, int eventCount, Set<String> images) {

  static final int MAX_EVENTS = 256;

  private static final Set<String> IMAGE_ACTIONS = Set.of("pull", "push", "save");

  public DockerEventSummary {
    // Unmodifiable copy; Set.copyOf does not keep the LinkedHashSet's insertion order.
    images = Set.copyOf(images);
  }

  /** Pure parse; see {@link #complete} for the completeness rule. */
  public static DockerEventSummary parseEvents(String ndjson, Instant windowStart) {
    // Window start in epoch nanoseconds, the unit eventTimeNanos returns.
    long startNanos = windowStart.getEpochSecond() * 1_000_000_000L + windowStart.getNano();
    List<JsonNode> events;
    try (var parser = JsonMapper.getMapper().createParser(ndjson)) {
      MappingIterator<JsonNode> iterator = JsonMapper.getMapper().readValues(parser, JsonNode.class);
      events = new ArrayList<>();
      while (iterator.hasNext()) {
        events.add(iterator.next());
      }
    } catch (IOException e) {
      // One malformed line fails the whole parse; no partial summary is returned.
      throw new IllegalStateException(
          "The daemon's event log could not be read: " + e.getMessage(), e);
    }
    // An empty log gives Long.MAX_VALUE here but is complete anyway, since 0 < MAX_EVENTS. An
    // event with no time counts as 0, which reaches back to any window start after the epoch.
    long earliest =
        events.stream().mapToLong(DockerEventSummary::eventTimeNanos).min().orElse(Long.MAX_VALUE);
    // a full log counts as complete only if it reaches back to the window start
    boolean complete = events.size() < MAX_EVENTS || earliest <= startNanos;

    var images = new LinkedHashSet<String>();
    var counted = 0;
    for (JsonNode event : events) {
      // Events exactly at the window start are not counted, though they do make a full log
      // complete.
      if (eventTimeNanos(event) <= startNanos) {
        continue;
      }
      counted++;
      String type = event.path("Type").asText("");
      String action = event.path("Action").asText("");
      JsonNode attributes = event.path("Actor").path("Attributes");
      if ("container".equals(type) && "create".equals(action)) {
        addIfPresent(images, attributes.path("image").asText(""));
        addIfPresent(images, event.path("from").asText(""));
      } else if ("image".equals(type) && IMAGE_ACTIONS.contains(action)) {
        addIfPresent(images, event.path("Actor").path("ID").asText(""));
        addIfPresent(images, attributes.path("name").asText(""));
      }
    }
    return new DockerEventSummary(complete, counted, images);
  }

  private static long eventTimeNanos(JsonNode event) {
    long timeNano = event.path("timeNano").asLong(0L);
    // timeNano wins; a 0 or absent value falls back to whole seconds, e.g. time 12 gives
    // 12,000,000,000.
    return timeNano != 0 ? timeNano : event.path("time").asLong(0L) * 1_000_000_000L;
  }

  private static void addIfPresent(Set<String> images, String image) {
    if (!image.isBlank()) {
      images.add(image);
    }
  }
}
