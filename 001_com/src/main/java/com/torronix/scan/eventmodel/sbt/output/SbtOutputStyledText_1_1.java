package com.torronix.scan.eventmodel.sbt.output;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.List;
import java.util.Objects;

/**
 * One line of output: its styled spans in order, and the task that wrote it when known.
 */
@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "0.10"
)
public class SbtOutputStyledText_1_1 implements EventModel {
    /**
     * Null for a line without text.
     */
    public final List<? extends SbtOutputSpan_1_0> spans;
    /**
     * Null when the output belongs to no task.
     */
    public final SbtOutputOwnerRef_1_0 owner;

    public SbtOutputStyledText_1_1(List<? extends SbtOutputSpan_1_0> spans, SbtOutputOwnerRef_1_0 owner) {
        this.spans = Validation.unmodifiable(spans);
        this.owner = owner;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtOutputStyledText_1_1 that = (SbtOutputStyledText_1_1) o;
        return Objects.equals(spans, that.spans) && Objects.equals(owner, that.owner);
    }

    @Override
    public int hashCode() {
        return Objects.hash(spans, owner);
    }

    @Override
    public String toString() {
        return "SbtOutputStyledText_1_1{" +
                "spans=" + spans +
                ", owner=" + owner +
                '}';
    }

    /**
     * A span of a line: its text and the names of the styles it is shown in.
     */
    public static class Style extends SbtOutputSpan_1_0 {

        public Style(String text, List<String> styles) {
            super(text, styles);
        }
    }
}
