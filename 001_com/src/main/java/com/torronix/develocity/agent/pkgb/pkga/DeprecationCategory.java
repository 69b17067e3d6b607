package com.torronix.develocity.agent.pkgb.pkga;

/**
 * Defines the various deprecation categories.
 *
 * @see DeprecationHandler#onDeprecatedUsage
 */
public enum DeprecationCategory {

    /** Deprecation of an API being used. */
    API("API"),

    /** Deprecation of a system property being used. */
    SYSTEM_PROPERTY("system property"),

    /** Deprecation of a project property being used. */
    PROJECT_PROPERTY("project property"),

    /** Deprecation of an environment variable being used. */
    ENV_VAR("environment variable"),

    /** Deprecation of a task being used. */
    TASK("task"),

    /** Deprecation of an XML element being used. */
    XML_ELEMENT("XML element");

    /**
     * Human-readable label for each category, as given in each constant's declaration, e.g.
     * "environment variable" for ENV_VAR.
     */
    private final String displayName;

    private DeprecationCategory(String displayName) {
        this.displayName = displayName;
    }
}
