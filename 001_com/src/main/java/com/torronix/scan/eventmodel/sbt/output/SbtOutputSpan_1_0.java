/*
 * Immutable piece of output text paired with a list of style strings. It does not implement
 * EventModel and is the element type of SbtOutputStyledText_1_0.spans.
 */
package com.torronix.scan.eventmodel.sbt.output;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.List;
import java.util.Objects;

@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "0.9"
)
public class SbtOutputSpan_1_0 {
    public final String text;
    public final List<String> styles;

    public SbtOutputSpan_1_0(String text, List<String> styles) {
        // Only text passes through Validation.notNull, while styles goes through
        // Validation.unmodifiable alone. equals and hashCode use Objects helpers that accept a
        // null field.
        this.text = Validation.notNull(text);
        this.styles = Validation.unmodifiable(styles);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtOutputSpan_1_0 that = (SbtOutputSpan_1_0) o;
        return Objects.equals(text, that.text) && Objects.equals(styles, that.styles);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, styles);
    }

    @Override
    public String toString() {
        return "SbtOutputSpan_1_0{" +
                "text='" + text + '\'' +
                ", styles=" + styles +
                '}';
    }
}
