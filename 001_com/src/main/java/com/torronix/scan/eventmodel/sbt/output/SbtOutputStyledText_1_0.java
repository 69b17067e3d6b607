/*
 * Event record holding an ordered list of output spans. Equality, hash and text all derive from
 * that list, so two texts are equal only when their spans match in the same order.
 */
package com.torronix.scan.eventmodel.sbt.output;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.List;
import java.util.Objects;

@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "0.9",
        until = "0.10"
)
public class SbtOutputStyledText_1_0 implements EventModel {
    /**
     * The wildcard lets a List of a SbtOutputSpan_1_0 subtype be passed in directly.
     */
    public final List<? extends SbtOutputSpan_1_0> spans;

    public SbtOutputStyledText_1_0(List<? extends SbtOutputSpan_1_0> spans) {
        this.spans = Validation.unmodifiable(spans);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtOutputStyledText_1_0 that = (SbtOutputStyledText_1_0) o;
        return Objects.equals(spans, that.spans);
    }

    @Override
    public int hashCode() {
        // Objects.hash with a single argument yields 31 + spans.hashCode().
        return Objects.hash(spans);
    }

    @Override
    public String toString() {
        return "SbtOutputStyledText_1_0{" +
                "spans=" + spans +
                '}';
    }
}
