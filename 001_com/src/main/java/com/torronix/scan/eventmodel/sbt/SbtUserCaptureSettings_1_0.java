/*
 * Immutable event record holding one flag, buildLogging; equals, hashCode and toString all derive
 * from that field alone.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.scan.eventmodel.EventModel;

import java.util.Objects;

@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "1.0",
        until = "1.0"
)
public class SbtUserCaptureSettings_1_0 implements EventModel {

    /**
     * Whether to capture sbt build execution output.
     */
    public final boolean buildLogging;

    public SbtUserCaptureSettings_1_0(boolean buildLogging) {
        this.buildLogging = buildLogging;
    }

    /**
     * Because getClass() is compared, a SbtUserCaptureSettings_1_1 never equals a 1_0 object, even
     * when both have the same buildLogging.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtUserCaptureSettings_1_0 that = (SbtUserCaptureSettings_1_0) o;
        return buildLogging == that.buildLogging;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the flag, so true gives 31 + 1231 = 1262 and false gives 31 + 1237 =
        // 1268.
        return Objects.hash(buildLogging);
    }

    @Override
    public String toString() {
        return "SbtUserCaptureSettings_1_0{" +
                "buildLogging=" + buildLogging +
                '}';
    }
}
