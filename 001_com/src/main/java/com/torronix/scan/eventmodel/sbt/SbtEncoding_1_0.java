/*
 * Record holding the default charset name as a plain string. The name must be non-null, and it is
 * the only field in equals, hashCode and toString.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "1.0")
public class SbtEncoding_1_0 implements EventModel {
    /**
     * Because the name is kept as text, names that differ only in case, such as "UTF-8" and
     * "utf-8", compare unequal.
     */
    public final String defaultCharset;

    public SbtEncoding_1_0(String defaultCharset) {
        this.defaultCharset = Validation.notNull(defaultCharset);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtEncoding_1_0 that = (SbtEncoding_1_0) o;
        return Objects.equals(defaultCharset, that.defaultCharset);
    }

    @Override
    public int hashCode() {
        // Objects.hash of a single value is 31 plus that value's hash.
        return Objects.hash(defaultCharset);
    }

    @Override
    public String toString() {
        return "SbtEncoding_1_0{" +
            "defaultCharset='" + defaultCharset + '\'' +
            '}';
    }
}
