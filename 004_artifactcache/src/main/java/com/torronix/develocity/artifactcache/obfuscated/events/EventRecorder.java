/*
 * Tags a recording with the span name and session id of the command it belongs to.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/** Writes which command a recording belongs to: the command's span name and its session id. */
public final class EventRecorder {

    public static void record(String spanName, String sessionId) {
        SessionEvent event = new SessionEvent();
        // The fields are filled and committed only when the event is enabled, so an idle recorder
        // does no work.
        if (event.shouldCommit()) {
            event.spanName = spanName;
            event.sessionId = sessionId;
            event.commit();
        }
    }

    /**
     * A nested JFR event in the Command category; its fields are package-private and set only by
     * `record`.
     */
    @Category({"Develocity", "Command"})
    @Label("Session")
    @Name("com.torronix.develocity.artifactcache.cli.Session")
    @StackTrace(false)
    static class SessionEvent extends Event {
        @Label("Span name")
        String spanName;

        @Label("Session id")
        String sessionId;
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private EventRecorder() {}
}
