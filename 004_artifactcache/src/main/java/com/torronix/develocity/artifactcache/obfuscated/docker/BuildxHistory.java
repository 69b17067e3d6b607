package com.torronix.develocity.artifactcache.obfuscated.docker;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.support.JsonMapper;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Reads a buildx history record: the build's context directory, the images it used, the digests of
 * what it attached, and when it completed.
 */
public final class BuildxHistory {

    /** An image reference and its sha256 content address. */
    public record Material(String uri, String digest) {}

    /**
     * What one build record says.
     *
     * @param contextDirectory the build's context, when it is an absolute path;
     *                         <code>Optional.empty()</code> otherwise
     */
    public record BuildRecord(
        Optional<Path> contextDirectory,
        List<Material> materials,
        Set<String> attachments,
        Optional<Instant> completedAt
    ) {

        /**
         * The copies make both collections immutable; a null element in either throws
         * NullPointerException, and duplicate attachments collapse into one.
         */
        public BuildRecord {
            materials = List.copyOf(materials);
            attachments = Set.copyOf(attachments);
        }

        static BuildRecord empty() {
            return new BuildRecord(Optional.empty(), List.of(), Set.of(), Optional.empty());
        }

        /**
         * Whether the build's context lies under the given directory.
         *
         * @param workingDirectory the directory to check against
         */
        public boolean appliesTo(Path workingDirectory) {
            return contextDirectory
                .map(context -> isUnder(context, workingDirectory))
                // No known context: assume it applies.
                .orElse(true);
        }

    }

    /**
     * Images and attachment digests taken from build records.
     *
     * @param materials   every image those records name, in the order they were read
     * @param attachments the content address of every attachment
     */
    public record References(List<Material> materials, Set<String> attachments) {

        public References {
            materials = List.copyOf(materials);
            attachments = Set.copyOf(attachments);
        }

        static References empty() {
            return new References(List.of(), Set.of());
        }

    }

    /** Package URL prefix of a Docker image material. */
    private static final String PURL_PREFIX = "pkg:docker/";
    private static final String SHA256_PREFIX = "sha256:";

    /** Media types of the attachments whose digests are collected. */
    private static final Set<String> ATTACHMENT_MEDIA_TYPES = Set.of(
        "application/vnd.oci.image.index.v1+json",
        "application/vnd.oci.image.manifest.v1+json",
        "application/vnd.docker.container.image.v1+json",
        "application/vnd.oci.image.config.v1+json"
    );

    private BuildxHistory() {}

    /**
     * Parses a buildx history record. One that cannot be read is reported and yields an empty record.
     *
     * @param buildxHistoryJson the JSON of a buildx history record
     */
    public static BuildRecord parse(String buildxHistoryJson, ConsoleLogger consoleLogger) {
        // Null or blank input gives an empty record without a warning.
        if (buildxHistoryJson == null || buildxHistoryJson.isBlank()) {
            return BuildRecord.empty();
        }
        final JsonNode root;
        try {
            // JSON that is valid but lacks the expected fields still parses; each missing field
            // then yields an empty value.
            root = JsonMapper.getMapper().readTree(buildxHistoryJson);
        } catch (JsonProcessingException e) {
            consoleLogger.warn(
                "Docker: a build record could not be read, so neither what it used nor what it produced is known: %s",
                e.getOriginalMessage()
            );
            return BuildRecord.empty();
        }
        return new BuildRecord(contextPath(root), materials(root), attachmentDigests(root), timeOf(root));
    }

    /**
     * When the build completed, or else when it started; empty when neither is known.
     */
    private static Optional<Instant> timeOf(JsonNode root) {
        // CompletedAt takes precedence, so StartedAt is used only when CompletedAt is missing,
        // blank, unparsable or in year 1 or earlier.
        return parseTime(root, "CompletedAt").or(() -> parseTime(root, "StartedAt"));
    }

    static Optional<Instant> parseTime(JsonNode entry, String field) {
        final String value = entry.path(field).asText("");
        if (value.isBlank()) {
            return Optional.empty();
        }
        // A time in year 1 or earlier stands for an unset one.
        try {
            final OffsetDateTime time = OffsetDateTime.parse(value);
            // For example, "0001-01-01T00:00:00Z" gives empty. A time without an offset fails to
            // parse and also gives empty.
            return time.getYear() <= 1 ? Optional.empty() : Optional.of(time.toInstant());
        } catch (DateTimeParseException dateTimeParseException) {
            return Optional.empty();
        }
    }

    /**
     * The build's context, when it is an absolute path.
     *
     * @param root the history entry, as parsed
     */
    private static Optional<Path> contextPath(JsonNode root) {
        // A remote context is not an absolute path.
        try {
            // A missing Context gives Path.of(""), which is relative and so yields empty.
            Path context = Path.of(root.path("Context").asText(""));
            return context.isAbsolute() ? Optional.of(context) : Optional.empty();
        } catch (InvalidPathException e) {
            return Optional.empty();
        }
    }

    /**
     * Whether the context lies under the directory, comparing both normalized and real paths so that
     * a symbolic link on either side does not matter.
     */
    private static boolean isUnder(Path context, Path directory) {
        Set<Path> forDirectory = pathVariants(directory);
        // startsWith compares whole name elements, so /work/app2 is not under /work/app. Any
        // pairing of variants that matches is enough.
        return pathVariants(context).stream().anyMatch(entry -> forDirectory.stream().anyMatch(entry::startsWith));
    }

    private static Set<Path> pathVariants(Path path) {
        var variants = new LinkedHashSet<Path>();
        // The normalized form is always present, so the comparison works even when the path does
        // not exist.
        variants.add(path.toAbsolutePath().normalize());
        try {
            // This fails when the path does not exist, leaving only the normalized variant.
            variants.add(path.toRealPath());
        } catch (IOException | RuntimeException ignored) {
            // The real path is optional.
        }
        return variants;
    }

    private static List<Material> materials(JsonNode root) {
        var result = new ArrayList<Material>();
        for (JsonNode material : root.path("Materials")) {
            toMaterial(
                material.path("URI").asText(""),
                firstSha256Digest(material.path("Digests"))
            ).ifPresent(result::add);
        }
        return result;
    }

    static Optional<Material> toMaterial(String uri, String digest) {
        // Both prefixes are required. A material with no sha256 digest arrives here as "" and is
        // dropped.
        if (!uri.startsWith(PURL_PREFIX) || !digest.startsWith(SHA256_PREFIX)) {
            return Optional.empty();
        }
        return purlToReference(uri.substring(PURL_PREFIX.length()))
            .map(reference -> new Material(reference, digest));
    }

    private static Set<String> attachmentDigests(JsonNode root) {
        var result = new LinkedHashSet<String>();
        // Duplicate digests are kept once, in the order first read. The digest's form is not
        // checked.
        for (var attachment : root.path("Attachments")) {
            // Only attachments of the listed media types count.
            if (!ATTACHMENT_MEDIA_TYPES.contains(attachment.path("Type").asText(""))) {
                continue;
            }
            final var digest = attachment.path("Digest").asText("");
            if (!digest.isBlank()) {
                result.add(digest);
            }
        }
        return result;
    }

    private static String firstSha256Digest(JsonNode digests) {
        // Only the first sha256 digest is kept; digests in other algorithms are skipped.
        for (var digest : digests) {
            final var text = digest.asText("");
            if (text.startsWith(SHA256_PREFIX)) {
                return text;
            }
        }
        return "";
    }

    /**
     * Turns a Docker package URL, without its prefix, into <code>name:version</code>, dropping any
     * qualifiers after '?'. The name is URL-decoded. Empty when there is no '@' or either part is blank.
     */
    private static Optional<String> purlToReference(String purl) {
        final var query = purl.indexOf('?');
        final var unversioned = query < 0 ? purl : purl.substring(0, query);
        // The last '@' is the one that splits name from version.
        final var separator = unversioned.lastIndexOf('@');
        if (separator < 0) {
            return Optional.empty();
        }
        final String name;
        try {
            // A malformed %-escape throws IllegalArgumentException. A '+' decodes to a space.
            name = URLDecoder.decode(unversioned.substring(0, separator), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        final var tag = unversioned.substring(separator + 1);
        // Only the name is decoded; the version is kept as written.
        return name.isBlank() || tag.isBlank() ? Optional.empty() : Optional.of(name + ":" + tag);
    }

}
