package com.torronix.develocity.artifactcache.obfuscated.docker;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * An image in the daemon's store, as {@code docker image inspect} describes it.
 *
 * @param id      the image id, {@code sha256:…}
 * @param digests the digests of its repository digests ({@code repo@sha256:…})
 * @param tags    its repository tags
 * @param aliases its repository digests, as references
 */
public record LocalImage(String id, List<String> digests, Optional<Long> size, List<String> tags, List<String> aliases) {

  static LocalImage fromInspect(JsonNode image) {
    List<String> tags = texts(image.path("RepoTags"));
    List<String> aliases = texts(image.path("RepoDigests"));
    List<String> digests = aliases.stream().map(alias -> alias.substring(alias.indexOf('@') + 1)).distinct().toList();
    Optional<Long> size = image.path("Size").isNumber() ? Optional.of(image.path("Size").asLong()) : Optional.empty();
    return new LocalImage(image.path("Id").asText(""), digests, size, tags, aliases);
  }

  private static List<String> texts(JsonNode array) {
    List<String> texts = new ArrayList<>();
    array.forEach(node -> texts.add(node.asText()));
    return List.copyOf(texts);
  }

  /** The image id. */
  public String getReference() {
    return id;
  }

  /** The repository digest, when the image has one. */
  public Optional<String> digestOptional() {
    return digests.stream().findFirst();
  }

  public Optional<Long> sizeOptional() {
    return size;
  }

  public List<String> getTags() {
    return tags;
  }

  public List<String> getAliases() {
    return aliases;
  }

  /** Whether {@code digest} is this image's id or one of its repository digests. */
  public boolean matchesDigest(String digest) {
    return id.equals(digest) || digests.contains(digest);
  }

  /** Whether {@code reference} names this image: its id, one of its tags or repository digests. */
  boolean isNamedBy(String reference) {
    if (id.equals(reference)) {
      return true;
    }
    String normalized = ImageReferences.normalizeReference(reference);
    return tags.stream().anyMatch(tag -> ImageReferences.normalizeReference(tag).equals(normalized))
        || aliases.stream().anyMatch(alias -> ImageReferences.normalizeReference(alias).equals(normalized));
  }
}
