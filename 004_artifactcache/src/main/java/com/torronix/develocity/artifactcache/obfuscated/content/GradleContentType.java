package com.torronix.develocity.artifactcache.obfuscated.content;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.util.EnumSet;
import java.util.Locale;

/**
 * The content types that we care about in the Gradle User Home.
 */
public enum GradleContentType implements ElementType.ContentTypeSpec {
    GRADLE_DEPENDENCY_ACCESSORS("caches/[1-9]*/dependencies-accessors/"),
    GRADLE_FILE_HASHES("caches/[1-9]*/fileHashes", true),
    GRADLE_GENERATED_JARS("caches/[1-9]*/generated-gradle-jars/"),
    GRADLE_GROOVY_DSL("caches/[1-9]*/groovy-dsl/"),
    GRADLE_KOTLIN_DSL("caches/[1-9]*/kotlin-dsl/"),
    GRADLE_TRANSFORMS("caches/[1-9]*/transforms/"),
    GRADLE_WORKER_MAIN("caches/[1-9]*/workerMain/"),
    GRADLE_BUILD_CACHE("caches/build-cache-1/"),
    GRADLE_JARS("caches/jars-9/"),
    GRADLE_MODULES_FILES("caches/modules-2/files-2.1/"),
    /**
     * The prefix "metadata-2." has no trailing slash and matches any metadata-2.x directory. This
     * type also supports refresh.
     */
    GRADLE_MODULES_METADATA("caches/modules-2/metadata-2.", true),
    GRADLE_MODULES_RESOURCES("caches/modules-2/resources-2.1"),
    GRADLE_JDKS("jdks/", true),
    GRADLE_NATIVE("native", true),
    GRADLE_NOTIFICATIONS("notifications"),
    GRADLE_WRAPPER("wrapper/dists/");

    /**
     * The value is parsed by parseMask. A bit set at a constant's ordinal selects that constant.
     */
    public static final String INCLUDE_GRADLE_CONTENT_ENV_VAR = "DEVELOCITY_ARTIFACT_CACHE_INCLUDE_GRADLE_CONTENT";

    /**
     * The content types cached as artifact cache entries; all other types are setup cache entries.
     */
    private static final EnumSet<GradleContentType> artifactCacheTypes = EnumSet.of(GRADLE_JDKS, GRADLE_MODULES_FILES, GRADLE_MODULES_METADATA,
        GRADLE_MODULES_RESOURCES, GRADLE_WRAPPER);

    /**
     * TRANSFORMS, WORKER_MAIN, BUILD_CACHE, JARS, NATIVE and NOTIFICATIONS are in neither set.
     * getCacheEntryType still reports them as setup cache entries.
     */
    private static final EnumSet<GradleContentType> setupCacheTypes = EnumSet.of(GRADLE_DEPENDENCY_ACCESSORS, GRADLE_FILE_HASHES,
        GRADLE_GENERATED_JARS, GRADLE_GROOVY_DSL, GRADLE_KOTLIN_DSL);

    // One bit per constant, selected by its ordinal
    private final long bitMask;

    private final String dirName;
    private final boolean refreshSupported;
    private final String pathPrefix;

    GradleContentType(String prefixMatcher) {
        this(prefixMatcher, false);
    }

    GradleContentType(String prefixMatcher, boolean refreshSupported) {
        this.pathPrefix = prefixMatcher;
        // Bits follow declaration order, so reordering or inserting constants changes what user
        // masks select. With 16 constants, bits 0–15 are used.
        bitMask = 1L << ordinal();
        // The identifier is derived from the constant name. For example, GRADLE_MODULES_FILES
        // gives "gradle-modules-files".
        dirName = name().toLowerCase(Locale.ROOT).replace("_", "-");
        this.refreshSupported = refreshSupported;
    }

    @Override
    public String getIdentifier() {
        return dirName;
    }

    @Override
    public String getPathPrefix() {
        return pathPrefix;
    }

    @Override
    public CacheEntryType getCacheEntryType() {
        return artifactCacheTypes.contains(this) ? CacheEntryType.ARTIFACT_CACHE_ENTRY : CacheEntryType.SETUP_CACHE_ENTRY;
    }

    @Override
    public boolean isRefreshSupported() {
        return refreshSupported;
    }

    public static EnumSet<GradleContentType> resolveTypes(String mask, ConsoleLogger consoleLogger) {
        // For example, "0b10_0000_0001" sets bits 0 and 9, which selects
        // GRADLE_DEPENDENCY_ACCESSORS and GRADLE_MODULES_FILES. Bits above 15 select nothing.
        EnumSet<GradleContentType> gradleContentTypes = maskToTypes(parseMask(mask));

        consoleLogger.debug("Locating content types in Gradle User Home: " + gradleContentTypes);

        return gradleContentTypes;
    }

    public static EnumSet<GradleContentType> getArtifactCacheTypes() {
        return artifactCacheTypes;
    }

    public static EnumSet<GradleContentType> getSetupCacheTypes() {
        return setupCacheTypes;
    }

    public static EnumSet<GradleContentType> allTypes() {
        return EnumSet.allOf(GradleContentType.class);
    }

    public static EnumSet<GradleContentType> artifactAndSetupTypes() {
        EnumSet<GradleContentType> result = EnumSet.copyOf(artifactCacheTypes);
        result.addAll(setupCacheTypes);
        return result;
    }

    /**
     * @param value the bit mask provided by the user through the {@code DEVELOCITY_ARTIFACT_CACHE_INCLUDE_GRADLE_CONTENT} env variable.
     *              The value can contain the {@code _} separators for readability and must have the {@code 0b} prefix
     * @return the bit mask parsed into {@code long}
     */
    private static long parseMask(String value) {
        String normalizedMask = value.trim().toLowerCase(Locale.ROOT).replace("_", "");
        if (normalizedMask.startsWith("0b")) {
            // A missing or non-binary remainder throws NumberFormatException, as does more than 64
            // digits. That exception is itself an IllegalArgumentException.
            return Long.parseUnsignedLong(normalizedMask.substring(2), 2);
        } else {
            throw new IllegalArgumentException(String.format("Invalid value for %s: %s", INCLUDE_GRADLE_CONTENT_ENV_VAR, value));
        }
    }

    /**
     * @param mask the bit mask provided by the user through the {@code DEVELOCITY_ARTIFACT_CACHE_INCLUDE_GRADLE_CONTENT} env variable.
     *             Parsed as {@code long} from a binary string
     * @return the {@code EnumSet} populated with the {@link GradleContentType}s selected by the mask
     */
    private static EnumSet<GradleContentType> maskToTypes(long mask) {
        EnumSet<GradleContentType> result = EnumSet.noneOf(GradleContentType.class);
        for (GradleContentType type : values()) {
            // A zero mask yields an empty set.
            if ((mask & type.bitMask) != 0) {
                result.add(type);
            }
        }
        return result;
    }
}
