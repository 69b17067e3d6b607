/*
 * Value wrapper for a content hash string, compared and hashed by its text and printed as that
 * bare text.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.codec;

import java.util.Objects;

/**
 * The hash of a file's content, as the build computed it, in hex.
 */
public final class ContentHash {
    private final String value;

    /**
     * The no-argument constructor still sets value, so it is never null and equals and hashCode
     * need no null handling.
     */
    private ContentHash() {
        this.value = "";
    }

    private ContentHash(String value) {
        // requireNonNull rejects a null string with a NullPointerException, which is how of()
        // fails on null.
        this.value = Objects.requireNonNull(value);
    }

    public static ContentHash of(String value) {
        return new ContentHash(value);
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof suffices because the class is final, so no subclass can make equality
        // asymmetric.
        return o instanceof ContentHash && value.equals(((ContentHash) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
