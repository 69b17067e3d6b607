package com.torronix.develocity.artifactcache.obfuscated.docker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.support.JsonMapper;
import com.torronix.develocity.artifactcache.obfuscated.util.ExceptionWrapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Reading and writing an OCI image layout on disk, and rendering the legacy `docker save` manifest
 * from it.
 */
public final class OciLayouts {

  /** Subdirectory under the layout that holds the content-addressable blobs. */
  public static final String BLOCKS_DIR = "blobs/sha256";

  /**
   * readRows takes a row's name from this annotation; buildIndexJson writes it only for non-digest
   * references.
   */
  private static final String IMAGE_NAME_ANNOTATION = "io.containerd.image.name";
  private static final String OCI_LAYOUT_JSON = "{\"imageLayoutVersion\":\"1.0.0\"}";

  private OciLayouts() {}

  /** Regular files directly under `{@code layoutDir}/blobs/sha256/`, sorted. */
  public static List<Path> listBlobs(Path layoutDir) {
    Path blobsDir = layoutDir.resolve(BLOCKS_DIR);
    if (!Files.isDirectory(blobsDir)) {
      return List.of();
    }
    try (Stream<Path> stream = Files.list(blobsDir)) {
      return stream.filter(Files::isRegularFile).sorted().toList();
    } catch (IOException e) {
      throw new IllegalStateException("Cannot list blobs in " + blobsDir, e);
    }
  }

  /** One row per named image in the layout's `index.json`. */
  public static List<LoadedImage> readAllRows(Path layoutDir) {
    return readRows(layoutDir, null);
  }

  /**
   * Like {@link #readAllRows}, but a manifest without a name annotation is named {@code
   * selectReference} when that is a digest reference and the index holds only that one manifest.
   */
  public static List<LoadedImage> readRows(Path layoutDir, @Nullable String selectReference) {
    JsonNode index = readJson(indexFile(layoutDir));
    JsonNode manifests = index.path("manifests");
    // An unnamed manifest is attributed to selectReference only when unambiguous: a digest
    // reference and a single-manifest index.
    String trustedReference =
        selectReference != null && ImageReferences.hasDigest(selectReference) && manifests.size() == 1
            ? selectReference
            : null;
    var rows = new ArrayList<LoadedImage>();
    for (JsonNode manifest : manifests) {
      String reference = annotationValue(manifest, IMAGE_NAME_ANNOTATION);
      if (reference == null) {
        reference = trustedReference;
      }
      // A manifest with no name and no usable selectReference produces no row.
      if (reference == null) {
        continue;
      }
      rows.add(
          buildRow(
              layoutDir,
              reference,
              textField(manifest, "digest"),
              textField(manifest, "mediaType"),
              longField(manifest, "size")));
    }
    return List.copyOf(rows);
  }

  /** Builds one image's row and closure by crawling {@code layoutDir} from {@code topDigest}. */
  static LoadedImage buildRow(
      Path layoutDir, String reference, String topDigest, String mediaType, long size) {
    // Kept in discovery order: topDigest first, then children, config and layers.
    var closure = new LinkedHashSet<String>();
    Platform platform = collectPlatform(layoutDir, topDigest, closure);
    return new LoadedImage(
        reference,
        topDigest,
        mediaType,
        size,
        platform.os(),
        platform.architecture(),
        platform.variant(),
        List.copyOf(closure));
  }

  /**
   * Throws rather than returning empty, naming the legacy format when manifest.json is present
   * instead.
   */
  private static Path indexFile(Path layoutDir) {
    var index = layoutDir.resolve("index.json");
    if (Files.isRegularFile(index)) {
      return index;
    }
    if (Files.isRegularFile(layoutDir.resolve("manifest.json"))) {
      // a legacy docker save archive has a manifest.json but no OCI image index
      throw new IllegalStateException(
          "the daemon exported the legacy image format rather than an OCI layout,"
              + " which needs Engine 25 or later");
    }
    throw new IllegalStateException("the export holds no OCI image index");
  }

  /**
   * Writes an OCI image layout under {@code layoutDir}: the `oci-layout` version marker and an
   * `index.json` listing one entry per {@link LoadedImage} row, named by
   * `io.containerd.image.name` unless its reference is a digest.
   */
  public static void writeLayout(Path layoutDir, List<LoadedImage> rows) {
    ExceptionWrapper.run(
        () -> {
          // Creates layoutDir too, so the writes below have a parent; existing oci-layout and
          // index.json are overwritten.
          Files.createDirectories(layoutDir.resolve(BLOCKS_DIR));
          Files.writeString(
              layoutDir.resolve("oci-layout"), OCI_LAYOUT_JSON, StandardCharsets.UTF_8);
          Files.writeString(
              layoutDir.resolve("index.json"),
              buildIndexJson(rows),
              StandardCharsets.UTF_8);
        });
  }

  /**
   * Renders the legacy `docker save` manifest for {@code row}: the image manifest reached from
   * {@link LoadedImage#topDigest()}, with its config and layer paths. Empty when no such manifest
   * can be read or it has no config.
   */
  public static Optional<String> findManifest(Path layoutDir, LoadedImage row) {
    // Each step yields empty instead of throwing, so a missing or unreadable blob gives an empty
    // result.
    return readJsonIfFile(blobPath(layoutDir, row.topDigest()))
        .flatMap(
            manifest ->
                selectManifest(layoutDir, manifest, row))
        .flatMap(imageManifest -> dockerArchiveEntry(imageManifest, row));
  }

  /**
   * {@code top} itself when it is an image manifest; otherwise the child image manifest whose
   * platform matches the row, or else the first child with a known platform.
   */
  private static Optional<JsonNode> selectManifest(Path layoutDir, JsonNode top, LoadedImage row) {
    // A top that is already an image manifest is used as is, whatever the row's platform.
    if (isImageManifest(top)) {
      return Optional.of(top);
    }
    JsonNode fallback = null;
    if (!top.has("manifests")) {
      return Optional.empty();
    }
    for (JsonNode entry : top.path("manifests")) {
      String digest = entry.path("digest").asText("");
      if (digest.isEmpty()) {
        continue;
      }
      Optional<JsonNode> manifest =
          readJsonIfFile(blobPath(layoutDir, digest)).filter(OciLayouts::isImageManifest);
      // Children whose blob is missing, unreadable or not an image manifest are skipped, as are
      // those with an unknown platform.
      if (manifest.isEmpty()) {
        continue;
      }
      Platform platform = parsePlatform(entry.path("platform"));
      if (UNKNOWN_PLATFORM.equals(platform)) {
        continue;
      }
      // Variants compare with Objects.equals, so arm64 with variant v8 does not match a row of
      // arm64 with no variant.
      if (platformMatches(platform, row)) {
        return manifest;
      }
      if (fallback == null) {
        // keep looking for a platform match; the first candidate is only the fallback
        fallback = manifest.get();
      }
    }
    return Optional.ofNullable(fallback);
  }

  /** Only an image manifest has both {@code config} and {@code layers}. */
  private static boolean isImageManifest(JsonNode node) {
    // An index has manifests instead, so this tells the two apart without reading mediaType.
    return node.has("config") && node.has("layers");
  }

  private static boolean platformMatches(Platform platform, LoadedImage row) {
    return platform.os().equals(row.os())
        && platform.architecture().equals(row.architecture())
        && Objects.equals(platform.variant(), row.variant());
  }

  private static Optional<String> dockerArchiveEntry(JsonNode manifest, LoadedImage row) {
    String configDigest = manifest.path("config").path("digest").asText("");
    if (configDigest.isEmpty()) {
      return Optional.empty();
    }
    var mapper = JsonMapper.getMapper();
    ArrayNode entries = mapper.createArrayNode();
    var entry = entries.addObject();
    entry.put("Config", blobRelativePath(configDigest));
    ArrayNode tags = entry.putArray("RepoTags");
    // A digest reference is not a tag, so RepoTags stays empty for it.
    if (!ImageReferences.hasDigest(row.reference())) {
      tags.add(row.reference());
    }
    ArrayNode layers = entry.putArray("Layers");
    // Layer paths keep the manifest's order; entries with an empty digest are dropped.
    for (JsonNode layer : manifest.path("layers")) {
      String digest = layer.path("digest").asText("");
      if (!digest.isEmpty()) {
        layers.add(blobRelativePath(digest));
      }
    }
    // One object in an array, the shape of manifest.json in a docker save archive.
    return Optional.of(ExceptionWrapper.call(() -> mapper.writeValueAsString(entries)));
  }

  /** A blob's path relative to the layout directory. */
  private static String blobRelativePath(String digest) {
    // E.g. sha256:abc gives blobs/sha256/abc.
    return BLOCKS_DIR + "/" + digestHex(digest);
  }

  static Optional<JsonNode> readJsonIfFile(Path file) {
    if (!Files.isRegularFile(file)) {
      return Optional.empty();
    }
    try {
      return Optional.of(JsonMapper.getMapper().readTree(file.toFile()));
    } catch (IOException | RuntimeException ex) {
      return Optional.empty();
    }
  }

  private record Platform(String os, String architecture, @Nullable String variant) {
    @Nullable
    public String variant() {
      return variant;
    }
  }

  /**
   * Sentinel compared by record equality; buildIndexJson also checks rows against its os and
   * architecture strings.
   */
  private static final Platform UNKNOWN_PLATFORM = new Platform("unknown", "unknown", null);

  /**
   * Walks the image's manifest/index tree from {@code manifestDigest}, recording every blob digest
   * it references into {@code collectedDigests} and returning the platform of the first descriptor
   * it descends through, so a multi-arch index yields the arch of the registered digest. A missing
   * manifest blob yields the unknown platform.
   */
  private static Platform collectPlatform(
      Path layoutDir, String manifestDigest, Set<String> collectedDigests) {
    // add returns false for a digest already seen, which stops cycles and repeated walks; the
    // repeat reports the unknown platform.
    if (!collectedDigests.add(manifestDigest)) {
      return UNKNOWN_PLATFORM;
    }
    // The digest was recorded before this check, so a missing blob still enters the closure.
    Path manifestFile = blobPath(layoutDir, manifestDigest);
    if (!Files.isRegularFile(manifestFile)) {
      return UNKNOWN_PLATFORM;
    }
    JsonNode manifest = readJson(manifestFile);
    Platform platform = UNKNOWN_PLATFORM;
    for (JsonNode child : manifest.path("manifests")) {
      String childDigest = child.path("digest").asText("");
      // only children whose blob is present in the layout are walked
      if (childDigest.isEmpty() || !Files.isRegularFile(blobPath(layoutDir, childDigest))) {
        continue;
      }
      Platform childPlatform = parsePlatform(child.path("platform"));
      // Every present child is walked so all its digests are collected, even after the platform is
      // settled.
      Platform childCollected = collectPlatform(layoutDir, childDigest, collectedDigests);
      // The first present child decides: its descriptor's platform, or failing that what its own
      // walk found.
      if (platform.equals(UNKNOWN_PLATFORM)) {
        platform = childPlatform.equals(UNKNOWN_PLATFORM) ? childCollected : childPlatform;
      }
    }
    String configDigest = manifest.path("config").path("digest").asText("");
    if (!configDigest.isEmpty()) {
      // A config blob has no manifests, config or layers, so this only records its digest; the
      // returned platform is unused.
      collectPlatform(layoutDir, configDigest, collectedDigests);
    }
    for (JsonNode layer : manifest.path("layers")) {
      String layerDigest = layer.path("digest").asText("");
      if (!layerDigest.isEmpty()) {
        // Layers are recorded without being read.
        collectedDigests.add(layerDigest);
      }
    }
    return platform;
  }

  /** A platform missing {@code os} or {@code architecture} is the unknown pair, not half-known. */
  private static Platform parsePlatform(JsonNode platform) {
    String os = platform.path("os").asText("");
    String architecture = platform.path("architecture").asText("");
    if (os.isEmpty() || architecture.isEmpty()) {
      return UNKNOWN_PLATFORM;
    }
    // An empty variant becomes null so it equals a row without one.
    String variant = platform.path("variant").asText("");
    return new Platform(os, architecture, variant.isEmpty() ? null : variant);
  }

  private static String buildIndexJson(List<LoadedImage> rows) {
    var mapper = JsonMapper.getMapper();
    ObjectNode index = mapper.createObjectNode();
    index.put("schemaVersion", 2);
    index.put("mediaType", "application/vnd.oci.image.index.v1+json");
    ArrayNode manifests = index.putArray("manifests");
    for (LoadedImage row : rows) {
      ObjectNode entry = manifests.addObject();
      entry.put("mediaType", row.mediaType());
      entry.put("digest", row.topDigest());
      entry.put("size", row.size());
      if (!ImageReferences.hasDigest(row.reference())) {
        entry.putObject("annotations").put(IMAGE_NAME_ANNOTATION, row.reference());
      }
      // Platform is written only when neither os nor architecture is "unknown".
      if (!UNKNOWN_PLATFORM.os().equals(row.os())
          && !UNKNOWN_PLATFORM.architecture().equals(row.architecture())) {
        ObjectNode platform = entry.putObject("platform");
        platform.put("os", row.os());
        platform.put("architecture", row.architecture());
        if (row.variant() != null) {
          platform.put("variant", row.variant());
        }
      }
    }
    return ExceptionWrapper.call(() -> mapper.writeValueAsString(index));
  }

  public static Path blobPath(Path layoutDir, String digest) {
    return layoutDir.resolve(BLOCKS_DIR).resolve(digestHex(digest));
  }

  private static JsonNode readJson(Path file) {
    return ExceptionWrapper.call(() -> JsonMapper.getMapper().readTree(file.toFile()));
  }

  private static String textField(JsonNode node, String field) {
    return node.path(field).asText("");
  }

  private static long longField(JsonNode node, String field) {
    return node.path(field).asLong(0);
  }

  private static @Nullable String annotationValue(JsonNode descriptor, String name) {
    String value = descriptor.path("annotations").path(name).asText("");
    return value.isEmpty() ? null : value;
  }

  public static String digestHex(String digest) {
    int colon = digest.indexOf(':');
    // No colon returns the whole string; e.g. sha256:ab gives ab.
    return colon < 0 ? digest : digest.substring(colon + 1);
  }
}
