/*
 * Models three filtering modes as a sealed set of records: filter nothing, filter everything, or
 * filter with a path matcher. Shared constants hold the two stateless modes.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import com.torronix.develocity.artifactcache.obfuscated.rules.matching.PathMatcher2;

/**
 * Whether and how content is filtered: nothing, everything or using a matcher
 */
public sealed interface CacheFilter {

    NoFilter NO_FILTER = new NoFilter();

    AllFilter ALL_FILTER = new AllFilter();

    record NoFilter() implements CacheFilter {
    }

    record AllFilter() implements CacheFilter {
    }

    record MatcherFilter(PathMatcher2 matcher) implements CacheFilter {
        public PathMatcher2 getMatcher() {
            return this.matcher;
        }
    }

    static MatcherFilter of(PathMatcher2 matcher) {
        return new MatcherFilter(matcher);
    }

    /**
     * AllFilter and MatcherFilter both count as filtering; only NoFilter returns false.
     */
    default boolean isFiltering() {
        return !(this instanceof NoFilter);
    }
}
