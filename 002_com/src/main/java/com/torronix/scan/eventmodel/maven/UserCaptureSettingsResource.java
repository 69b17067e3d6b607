/*
 * Extends the inherited capture settings with a resource-usage flag. The other three flags go to
 * the superclass constructor, and equals and hashCode add this one flag to the superclass results.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;

public class UserCaptureSettingsResource extends UserCaptureSettings {

    public final boolean resourceUsage;

    @JsonCreator
    public UserCaptureSettingsResource(boolean goalInputFiles, boolean buildLogging, boolean testLogging, boolean resourceUsage) {
        super(goalInputFiles, buildLogging, testLogging);
        this.resourceUsage = resourceUsage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The inherited flags are compared in super.equals before this class's own flag.
        if (!super.equals(o)) return false;
        UserCaptureSettingsResource that = (UserCaptureSettingsResource) o;
        return resourceUsage == that.resourceUsage;
    }

    @Override
    public int hashCode() {
        // Worked example: Boolean.hashCode gives 1231 for true and 1237 for false, so with a super
        // hash of 7 and resourceUsage true the result is 31*7+1231 = 1448.
        return 31 * super.hashCode() + Boolean.hashCode(resourceUsage);
    }

    @Override
    public String toString() {
        return "MvnUserCaptureSettings_1_1{" +
            "resourceUsage=" + resourceUsage +
            ", goalInputFiles=" + goalInputFiles +
            ", buildLogging=" + buildLogging +
            ", testLogging=" + testLogging +
            '}';
    }
}
