package com.torronix.enterprise.version.buildagent;

/** The build tools a build agent serves. */
public enum BuildToolType {
    GRADLE("Gradle"),
    MAVEN("Maven"),
    SBT("sbt");

    private final String displayName;

    BuildToolType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
