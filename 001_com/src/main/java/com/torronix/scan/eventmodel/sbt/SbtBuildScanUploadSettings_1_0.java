/*
 * Immutable event holding a single upload setting flag. equals, hashCode and toString all depend
 * on it alone, so any two instances with the same flag are equal and hash alike.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.scan.eventmodel.EventModel;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "0.9")
public class SbtBuildScanUploadSettings_1_0 implements EventModel {
    public final boolean backgroundUpload;

    public SbtBuildScanUploadSettings_1_0(boolean backgroundUpload) {
        this.backgroundUpload = backgroundUpload;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtBuildScanUploadSettings_1_0 that = (SbtBuildScanUploadSettings_1_0) o;
        return backgroundUpload == that.backgroundUpload;
    }

    @Override
    public int hashCode() {
        // Objects.hash wraps the boolean, giving 31 plus Boolean.hashCode: 1262 for true and 1268
        // for false.
        return Objects.hash(backgroundUpload);
    }

    @Override
    public String toString() {
        return "SbtBuildScanUploadSettings_1_0{" +
            "backgroundUpload=" + backgroundUpload +
            '}';
    }
}
