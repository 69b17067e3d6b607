package com.torronix.develocity.artifactcache.obfuscated.model;

import com.torronix.develocity.artifactcache.obfuscated.content.CacheLocation.ProjectCacheLocation;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheLocation.ToolCacheLocation;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType.ContentOriginSpec;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType.ContentTypeSpec;
import com.torronix.develocity.artifactcache.obfuscated.docker.LoadedImage;
import com.torronix.obfuscation.KeepRecord;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.time.Instant;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * The manifest of a cache image: for each tool location and content type, the stored entries
 * (cache key and path inside the location) with the type's age and size, plus the Docker images.
 * The type maps are ordered by content name, whatever map they were built from.
 */
@KeepRecord
public record ManifestV2(
    int version,
    ManifestMetadata metadata,
    @JsonDeserialize(contentAs = ManifestV2.TypeMap.class)
    EnumMap<ToolCacheLocation, TreeMap<ContentTypeSpec, TypeEntries>> cacheEntries,
    EnumMap<ProjectCacheLocation, List<DynamicRoot>> dynamicContentRoots,
    Optional<List<LoadedImage>> dockerImages,
    List<LoadedImage> dockerBuilderImages,
    String hash
) {

    public ManifestV2 {
        EnumMap<ToolCacheLocation, TreeMap<ContentTypeSpec, TypeEntries>> ordered = new EnumMap<>(ToolCacheLocation.class);
        cacheEntries.forEach((location, entries) -> ordered.put(location, ordered(entries)));
        cacheEntries = ordered;
        dockerImages = dockerImages == null ? Optional.empty() : dockerImages;
        dockerBuilderImages = dockerBuilderImages == null ? List.of() : dockerBuilderImages;
        dynamicContentRoots = dynamicContentRoots == null ? new EnumMap<>(ProjectCacheLocation.class) : dynamicContentRoots;
    }

    private static <K extends ElementType> TreeMap<K, TypeEntries> ordered(Map<K, TypeEntries> entries) {
        TreeMap<K, TypeEntries> result = createContentTypeMap();
        result.putAll(entries);
        return result;
    }

    public static <K extends ElementType> TreeMap<K, TypeEntries> createContentTypeMap() {
        return new TypeMap<>();
    }

    /**
     * The entries of a location by content type, ordered by content name, so that types of
     * several kinds, and types this version does not know, can stand in one map.
     */
    static final class TypeMap<K extends ElementType> extends TreeMap<K, TypeEntries> {
        TypeMap() {
            super(Comparator.comparing(ElementType::contentName));
        }
    }

    /** When the image was first made and this generation of it, and the manifest version it was migrated from. */
    @KeepRecord
    public record ManifestMetadata(Instant inceptionDate, Instant creationDate, int generation, Optional<Integer> migratedFromVersion) {
        public ManifestMetadata {
            migratedFromVersion = migratedFromVersion == null ? Optional.empty() : migratedFromVersion;
        }
    }

    /** When a content type was first stored, its size then and now, and how often it was stored since. */
    @KeepRecord
    public record CacheMetadata(Instant inceptionDate, long inceptionSize, long currentSize, int generation) {}

    @KeepRecord
    public record TypeEntries(CacheMetadata metadata, List<ContentEntry> entries) {}

    @KeepRecord
    public record ContentEntry(String key, String path) {}

    @KeepRecord
    public record DynamicRoot(String root, @JsonDeserialize(as = TypeMap.class) TreeMap<ContentOriginSpec, TypeEntries> cacheEntries) {
        public DynamicRoot {
            cacheEntries = ordered(cacheEntries);
        }
    }
}
