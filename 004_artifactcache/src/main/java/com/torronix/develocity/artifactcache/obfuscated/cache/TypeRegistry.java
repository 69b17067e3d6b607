package com.torronix.develocity.artifactcache.obfuscated.cache;

import com.torronix.develocity.artifactcache.obfuscated.content.CacheLocation.ToolCacheLocation;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType.ContentTypeSpec;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Finds the content type of a path inside a tool location by the types' path prefixes. A prefix
 * may hold glob characters ("caches/[1-9]*&#47;fileHashes"); the longest matching prefix wins, so
 * the catch-all empty prefix only takes what no other type claims.
 */
public final class TypeRegistry {

    private static final TypeRegistry INSTANCE = new TypeRegistry();

    public static TypeRegistry getInstance() {
        return INSTANCE;
    }

    public Optional<ContentTypeSpec> findType(ToolCacheLocation location, String path) {
        ContentTypeSpec best = null;
        for (ElementType type : location.getContentElementTypes()) {
            if (type instanceof ContentTypeSpec spec && matchesPrefix(spec.getPathPrefix(), path)
                && (best == null || spec.getPathPrefix().length() > best.getPathPrefix().length())) {
                best = spec;
            }
        }
        return Optional.ofNullable(best);
    }

    /** Whether the path starts with the prefix, read as a glob in which "*" stays within one path segment. */
    public static boolean matchesPrefix(String prefix, String path) {
        return prefixPattern(prefix).matcher(path.replace('\\', '/')).lookingAt();
    }

    public static Pattern prefixPattern(String prefix) {
        StringBuilder regex = new StringBuilder();
        for (char c : prefix.toCharArray()) {
            switch (c) {
                case '*' -> regex.append("[^/]*");
                case '[', ']', '-' -> regex.append(c);
                default -> regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString());
    }

    private TypeRegistry() {}
}
