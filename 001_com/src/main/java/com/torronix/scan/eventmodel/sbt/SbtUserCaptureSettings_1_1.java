/*
 * Extends the 1_0 capture settings with a resourceUsage flag; equals, hashCode and toString each
 * fold in the inherited buildLogging, so both flags decide identity.
 */
package com.torronix.scan.eventmodel.sbt;

import java.util.Objects;

@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "1.1"
)
public class SbtUserCaptureSettings_1_1 extends SbtUserCaptureSettings_1_0 {

    /**
     *  Whether to capture sbt build resource usage and top processes.
     */
    public final boolean resourceUsage;

    public SbtUserCaptureSettings_1_1(boolean buildLogging, boolean resourceUsage) {
        super(buildLogging);
        this.resourceUsage = resourceUsage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // super.equals compares buildLogging, and the getClass check above guarantees the cast
        // below succeeds.
        if (!super.equals(o)) return false;
        SbtUserCaptureSettings_1_1 that = (SbtUserCaptureSettings_1_1) o;
        return resourceUsage == that.resourceUsage;
    }

    @Override
    public int hashCode() {
        // Seeds the hash with the 1_0 hash: buildLogging true and resourceUsage false give 31 *
        // (31 + 1262) + 1237 = 41320.
        return Objects.hash(super.hashCode(), resourceUsage);
    }

    @Override
    public String toString() {
        return "SbtUserCaptureSettings_1_1{" +
                "resourceUsage=" + resourceUsage +
                ", buildLogging=" + buildLogging +
                '}';
    }
}
