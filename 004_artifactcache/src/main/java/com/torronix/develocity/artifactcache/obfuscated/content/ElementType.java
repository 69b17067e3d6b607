package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.Set;

/**
 * A kind of content found under a cache location: a path prefix inside the location, an
 * identifier unique among all types, and whether it is an artifact or setup cache entry.
 */
public interface ElementType {

    String getIdentifier();

    String getPathPrefix();

    default CacheEntryType getCacheEntryType() {
        return CacheEntryType.ARTIFACT_CACHE_ENTRY;
    }

    default boolean isRefreshSupported() {
        return false;
    }

    /** Types that must be stored and restored together with this one. */
    default Set<ElementType> getRequiredTypes() {
        return Set.of();
    }

    /** The name of the type in manifests and metrics. */
    default String contentName() {
        return getIdentifier();
    }

    /** The value of the entry type header: the entry type's prefix and the identifier, e.g. "ac:maven-dependency". */
    default String headerValue() {
        return getCacheEntryType().getHeaderPrefix().map(prefix -> prefix + ":" + getIdentifier()).orElse(getIdentifier());
    }

    default String entryTypeName() {
        return getCacheEntryType().name();
    }

    /** A type of content in a tool's cache location. */
    interface ContentTypeSpec extends ElementType {
        String name();
    }

    /** A type of content in a project's workspace. */
    interface ContentOriginSpec extends ElementType {
        String name();
    }

    /** Stands for a type that a manifest names but this version of the tool does not know. */
    final class FallbackSpec implements ContentTypeSpec, ContentOriginSpec {
        private static final FallbackSpec INSTANCE = new FallbackSpec();

        public static FallbackSpec instance() {
            return INSTANCE;
        }

        @Override
        public String getIdentifier() {
            return "unknown";
        }

        @Override
        public String getPathPrefix() {
            return "";
        }

        @Override
        public String name() {
            return "UNKNOWN";
        }

        @Override
        public String toString() {
            return name();
        }
    }

    /** The type of image entries: the manifests. */
    final class ImageElementType implements ElementType {
        private static final ImageElementType INSTANCE = new ImageElementType();

        public static ImageElementType instance() {
            return INSTANCE;
        }

        @Override
        public String getIdentifier() {
            return "image";
        }

        @Override
        public String getPathPrefix() {
            return "";
        }

        @Override
        public CacheEntryType getCacheEntryType() {
            return CacheEntryType.IMAGE_ENTRY;
        }

        @Override
        public String toString() {
            return "IMAGE";
        }
    }
}
