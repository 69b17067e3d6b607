/*
 * Callback with a single flush method; noOp returns a shared instance whose flush does nothing.
 */
package com.torronix.develocity.artifactcache.obfuscated.support;

public interface Hook {

    void flush();

    static Hook noOp() {
        return NoOpHook.INSTANCE;
    }

    record NoOpHook() implements Hook {

        static final NoOpHook INSTANCE = new NoOpHook();

        @Override
        public void flush() {}
    }
}
