/*
 * Event holding one primitive flag about uploading in the background; the flag is always true or
 * false and never null.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.Event;

import java.util.Objects;

public class BuildScanUploadSettings implements Event {

    public final boolean uploadInBackground;

    @JsonCreator
    public BuildScanUploadSettings(
            final boolean uploadInBackground) {
        this.uploadInBackground = uploadInBackground;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An exact class match is required, so a subclass instance never compares equal to this
        // class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BuildScanUploadSettings that = (BuildScanUploadSettings) o;

        return uploadInBackground == that.uploadInBackground;
    }

    @Override
    public int hashCode() {
        // Objects.hash over a single boolean gives 31 + 1231 = 1262 for true and 31 + 1237 = 1268
        // for false.
        return Objects.hash(uploadInBackground);
    }

    @Override
    public String toString() {
        return "MvnBuildScanUploadSettings_1_0{" +
                "uploadInBackground=" + uploadInBackground +
                '}';
    }
}
