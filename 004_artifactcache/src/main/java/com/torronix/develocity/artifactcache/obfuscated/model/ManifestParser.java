/*
 * Reads an image manifest from a file or a string into a ManifestV2, whichever version it was
 * written in. Both entry points hand a JSON-tree supplier to parse, which dispatches on the
 * numeric version field. Version 1 is bound to ManifestV1 and converted by migrateV1. Version 2 is
 * bound directly and then cleaned by normalizeDigests and, when needed, dropUnknownEntries.
 * Cleaning drops rows it cannot use instead of failing, and reports each one through warn. Read
 * and bind errors, and a missing or unsupported version, leave parse as an UncheckedIOException
 * with one shared message.
 */
package com.torronix.develocity.artifactcache.obfuscated.model;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheLocation;
import com.torronix.develocity.artifactcache.obfuscated.cache.TypeRegistry;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType.ContentOriginSpec;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType.ContentTypeSpec;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType.FallbackSpec;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.docker.LoadedImage;
import com.torronix.develocity.artifactcache.obfuscated.model.ManifestV2.CacheMetadata;
import com.torronix.develocity.artifactcache.obfuscated.model.ManifestV2.ContentEntry;
import com.torronix.develocity.artifactcache.obfuscated.model.ManifestV2.DynamicRoot;
import com.torronix.develocity.artifactcache.obfuscated.model.ManifestV2.TypeEntries;
import com.torronix.develocity.artifactcache.obfuscated.support.JsonMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public final class ManifestParser {

    /**
     * The shared instance has a null logger, so every warning raised during cleaning or migration
     * is dropped.
     */
    private static final ManifestParser INSTANCE = new ManifestParser(null);

    /**
     * Only migrateV1 uses this, to map a version-1 entry path to its content type.
     */
    private final TypeRegistry typeRegistry = TypeRegistry.getInstance();

    @Nullable private final ConsoleLogger logger;

    public ManifestParser(@Nullable ConsoleLogger logger) {
        this.logger = logger;
    }

    public static ManifestParser getInstance() {
        return INSTANCE;
    }

    public ManifestV2 parseFile(Path file) {
        return parse(() -> JsonMapper.fromFile(file, JsonNode.class));
    }

    public ManifestV2 parseString(String manifest) {
        return parse(() -> JsonMapper.fromJson(manifest, JsonNode.class));
    }

    /**
     * The supplier defers the read, so its failures are raised inside the try block below and get
     * the same wrapping as binding errors.
     */
    private ManifestV2 parse(Supplier<JsonNode> supplier) {
        try {
            JsonNode json = supplier.get();
            JsonNode versionNode = json.get("version");
            // The version must be a numeric JSON node whose value fits an int; a missing field, a
            // JSON null or a string such as "2" all fail here.
            if (versionNode == null || !versionNode.canConvertToInt()) {
                throw new JsonParseException("Manifest version is missing");
            }
            // Only 1 and 2 are accepted; version 3, for example, yields "Unsupported image
            // version: 3", which the catch below wraps.
            return switch (versionNode.intValue()) {
                case 1 -> {
                    ManifestV1 v1 = JsonMapper.getMapper().treeToValue(json, ManifestV1.class);
                    yield migrateV1(v1);
                }
                case 2 -> parseV2(json);
                default -> throw new JsonParseException("Unsupported image version: " + versionNode.intValue());
            };
        } catch (UncheckedIOException e) {
            throw new UncheckedIOException("Failed to parse image file", e.getCause());
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to parse image file", e);
        }
    }

    private ManifestV2 parseV2(JsonNode json) throws IOException {
        ManifestV2 manifest = JsonMapper.getMapper().treeToValue(json, ManifestV2.class);
        // Digest cleaning runs first, so dropUnknownEntries receives image lists that are already
        // filtered.
        ManifestV2 digestsCleaned = normalizeDigests(manifest);
        // The scan lets a manifest with no unknown type keys skip the rebuild and keep its own
        // maps.
        if (hasUnknownEntries(digestsCleaned)) {
            return dropUnknownEntries(digestsCleaned);
        }
        return digestsCleaned;
    }

    /**
     * Removes rows whose digests are not well formed from both the optional image list and the
     * builder list; an empty optional stays empty.
     */
    private ManifestV2 normalizeDigests(ManifestV2 manifest) {
        Optional<List<LoadedImage>> maybeImages = manifest.dockerImages()
            .map(images -> filterValidRows(images, "Docker image"));
        List<LoadedImage> builderImages = filterValidRows(manifest.dockerBuilderImages(), "Docker builder image");
        // Filtering only removes rows, so equal sizes mean nothing was dropped. Three images with
        // one bad digest give 2 against 3 and force a new manifest, while two empty optionals
        // compare equal.
        boolean imagesUnchanged = maybeImages.map(List::size).equals(manifest.dockerImages().map(List::size));
        boolean builderImagesUnchanged = builderImages.size() == manifest.dockerBuilderImages().size();
        // When nothing changed, the same instance is returned; otherwise every other field is
        // carried into the new manifest unchanged.
        return (imagesUnchanged && builderImagesUnchanged) ? manifest :
            new ManifestV2(manifest.version(), manifest.metadata(), manifest.cacheEntries(), manifest.dynamicContentRoots(),
                maybeImages, builderImages, manifest.hash());
    }

    private List<LoadedImage> filterValidRows(List<LoadedImage> rows, String type) {
        // partitioningBy always yields both the true and false keys, so get(false) is an empty
        // list, not null, when every row is valid.
        Map<Boolean, List<LoadedImage>> grouped = rows.stream().collect(Collectors.partitioningBy(LoadedImage::hasWellFormedDigests));
        // One warning per rejected row, naming its reference and the kind of row passed in by the
        // caller.
        grouped.get(false).forEach(image -> warn("Ignoring %s '%s' while parsing image v2, its digests are not SHA-256"
            .formatted(type, image.reference())));
        // Kept rows stay in input order in an unmodifiable list; List.copyOf throws on a null
        // element.
        return List.copyOf(grouped.get(true));
    }

    /**
     * Returns on the first FallbackSpec found among tool-cache type keys or dynamic-root keys;
     * false means the manifest can be used as is.
     */
    private static boolean hasUnknownEntries(ManifestV2 manifest) {
        for (Map<ContentTypeSpec, TypeEntries> specs : manifest.cacheEntries().values()) {
            for (ContentTypeSpec spec : specs.keySet()) {
                if (spec instanceof FallbackSpec) {
                    return true;
                }
            }
        }
        for (List<DynamicRoot> dynamicRoots : manifest.dynamicContentRoots().values()) {
            for (DynamicRoot root : dynamicRoots) {
                for (ContentOriginSpec spec : root.cacheEntries().keySet()) {
                    if (spec instanceof FallbackSpec) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds both entry maps without FallbackSpec keys; version, metadata, images and hash are
     * copied across untouched.
     */
    private ManifestV2 dropUnknownEntries(ManifestV2 manifest) {
        EnumMap<CacheLocation.ToolCacheLocation, TreeMap<ContentTypeSpec, TypeEntries>> cacheEntries =
            new EnumMap<>(CacheLocation.ToolCacheLocation.class);
        manifest.cacheEntries().forEach((cache, entries) -> {
            TreeMap<ContentTypeSpec, TypeEntries> validEntries = ManifestV2.createContentTypeMap();
            entries.forEach((typeSpec, typeEntries) -> {
                if (typeSpec instanceof FallbackSpec) {
                    warn("Ignoring unknown content element type for root %s while parsing image v2".formatted(cache.name()));
                } else {
                    validEntries.put(typeSpec, typeEntries);
                }
            });
            // A tool-cache location is kept even when all of its types were dropped, so it can map
            // to an empty TreeMap.
            cacheEntries.put(cache, validEntries);
        });

        EnumMap<CacheLocation.ProjectCacheLocation, List<DynamicRoot>> dynamicContentRoots =
            new EnumMap<>(CacheLocation.ProjectCacheLocation.class);
        manifest.dynamicContentRoots().forEach((cache, roots) -> {
            List<DynamicRoot> validRoots = new ArrayList<>();
            for (DynamicRoot root : roots) {
                TreeMap<ContentOriginSpec, TypeEntries> validEntries = ManifestV2.createContentTypeMap();
                root.cacheEntries().forEach((typeSpec, typeEntries) -> {
                    if (typeSpec instanceof FallbackSpec) {
                        warn("Ignoring unknown content element type for dynamic root %s (root: %s) while parsing image v2"
                            .formatted(cache.name(), root.root()));
                    } else {
                        validEntries.put(typeSpec, typeEntries);
                    }
                });
                // Unlike tool caches, a dynamic root left with no known types is removed, and a
                // location whose roots are all removed is left out of the map.
                if (!validEntries.isEmpty()) {
                    validRoots.add(new DynamicRoot(root.root(), validEntries));
                }
            }
            if (!validRoots.isEmpty()) {
                dynamicContentRoots.put(cache, validRoots);
            }
        });
        return new ManifestV2(manifest.version(), manifest.metadata(), cacheEntries, dynamicContentRoots,
            manifest.dockerImages(), manifest.dockerBuilderImages(), manifest.hash());
    }

    /**
     * Converts tool caches that hold flat lists of key and path into version-2 form, grouped by
     * the content type the registry finds for each path.
     */
    private ManifestV2 migrateV1(ManifestV1 v1) {
        EnumMap<CacheLocation.ToolCacheLocation, TreeMap<ContentTypeSpec, TypeEntries>> migratedCacheEntries =
            new EnumMap<>(CacheLocation.ToolCacheLocation.class);
        v1.cacheEntries().forEach((cache, entries) -> {
            // LinkedHashMap keeps the groups in first-seen order while collecting; the TreeMap
            // built below then reorders them by the type map's ordering.
            Map<ContentTypeSpec, List<ContentEntry>> grouped = new LinkedHashMap<>();
            entries.forEach(old -> {
                // A path the registry cannot classify is dropped with a warning instead of failing
                // the migration.
                Optional<ContentTypeSpec> maybeTypeSpec = typeRegistry.findType(cache, old.path());
                if (maybeTypeSpec.isPresent()) {
                    grouped.computeIfAbsent(maybeTypeSpec.get(), spec -> new ArrayList<>())
                        .add(new ContentEntry(old.key(), old.path()));
                } else {
                    warn("Ignoring unknown content element type for root %s while migrating image v1 (path: %s)"
                        .formatted(cache.name(), old.path()));
                }
            });
            TreeMap<ContentTypeSpec, TypeEntries> newEntries = ManifestV2.createContentTypeMap();
            // Every group gets the same metadata: the v1 inception date with the fixed values -1,
            // -1 and 1, because version 1 carries no per-type metadata.
            grouped.forEach((spec, specEntries) -> newEntries.put(spec, new TypeEntries(
                new CacheMetadata(v1.metadata().inceptionDate(), -1L, -1L, 1), specEntries)));
            // A location whose paths were all unknown still gets an empty map here.
            migratedCacheEntries.put(cache, newEntries);
        });
        // The result is always version 2 with metadata field Optional.of(1). It has no dynamic
        // roots, and its docker image slot is an empty Optional, with no builder images.
        return new ManifestV2(2, new ManifestV2.ManifestMetadata(v1.metadata().inceptionDate(),
            v1.metadata().creationDate(), v1.metadata().generation(), Optional.of(1)),
            migratedCacheEntries, new EnumMap<>(CacheLocation.ProjectCacheLocation.class), Optional.empty(), List.of(), v1.hash());
    }

    private void warn(String message) {
        if (logger != null) {
            logger.warn(message);
        }
    }

}
