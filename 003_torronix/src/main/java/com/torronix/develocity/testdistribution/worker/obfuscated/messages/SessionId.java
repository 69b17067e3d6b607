/*
 * Wraps a UUID that of() rejects when null; equals, hashCode and toString all delegate to it, so
 * two SessionIds made from equal UUIDs compare equal, hash alike and print the same text.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

import java.util.Objects;
import java.util.UUID;

/**
 * Identifies one test session; its string form replaces the placeholder in JVM arguments.
 */
public final class SessionId {
    private final UUID id;

    private SessionId() {
        this.id = null;
    }

    private SessionId(UUID id) {
        this.id = Objects.requireNonNull(id, "id");
    }

    public static SessionId of(UUID id) {
        return new SessionId(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SessionId && id.equals(((SessionId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
