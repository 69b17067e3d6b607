package com.torronix.develocity.agent.pkgb.pkga;

/**
 * Receives notifications that a deprecated feature was used.
 */
public interface DeprecationHandler {

    /** The "empty" stack trace, an empty array. */
    StackTraceElement[] EMPTY_STACK_TRACE = new StackTraceElement[0];

    /** A {@link DeprecationHandler} that does nothing. */
    DeprecationHandler NO_OP = new DeprecationHandler() {
        // Ignores every argument, null included, so it can stand in wherever a handler is required
        // but no reporting is wanted.
        @Override
        public void onDeprecatedUsage(DeprecationCategory category, String deprecatedReference, String replacement) {
            // do nothing
        }
    };

    /**
     * Notify that a deprecated feature was used.
     *
     * @param category the category of the feature that is deprecated
     * @param deprecatedReference the name of the feature that was used
     * @param replacement the name of the replacement for the deprecated feature
     */
    void onDeprecatedUsage(DeprecationCategory category, String deprecatedReference, String replacement);
}
