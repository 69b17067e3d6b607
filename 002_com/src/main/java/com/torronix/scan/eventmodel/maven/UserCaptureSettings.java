/*
 * Immutable event holding three capture switches, created by Jackson through the annotated
 * constructor and compared by all three flags.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.Event;

import java.util.Objects;

/**
 * The capture settings of a build: goal input files, build logging and test logging.
 */
public class UserCaptureSettings implements Event {

    public final boolean goalInputFiles;
    public final boolean buildLogging;
    public final boolean testLogging;

    /**
     * The fields are final and there are no setters, so Jackson can only build the object through
     * this constructor.
     */
    @JsonCreator
    public UserCaptureSettings(boolean goalInputFiles, boolean buildLogging, boolean testLogging) {
        this.goalInputFiles = goalInputFiles;
        this.buildLogging = buildLogging;
        this.testLogging = testLogging;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserCaptureSettings that = (UserCaptureSettings) o;
        return goalInputFiles == that.goalInputFiles &&
            buildLogging == that.buildLogging &&
            testLogging == that.testLogging;
    }

    /**
     * toString is not overridden, unlike the sbt events, so string forms show only the class name
     * and identity hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(goalInputFiles, buildLogging, testLogging);
    }
}
