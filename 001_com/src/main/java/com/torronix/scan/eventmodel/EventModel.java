package com.torronix.scan.eventmodel;

/**
 * Marker for the build scan events: a value of this type may be emitted on its own, while the
 * types it holds (stack frames, spans, file refs, ...) travel only inside one.
 */
public interface EventModel {
}
