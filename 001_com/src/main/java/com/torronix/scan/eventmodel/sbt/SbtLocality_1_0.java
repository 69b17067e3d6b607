/*
 * Record of locale and time-zone settings: language, country and variant strings, a time-zone id,
 * and an int offset in milliseconds. The four strings are required, while the offset is taken as
 * given with no range check. equals, hashCode and toString all cover the five fields, and equality
 * requires the exact same class.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "0.9")
public class SbtLocality_1_0 implements EventModel {
    public final String localeLanguage;
    public final String localeCountry;
    public final String localeVariant;
    public final String timeZoneId;
    /**
     * The offset is a signed int of milliseconds, so one hour is 3,600,000 and negative values are
     * kept as they are.
     */
    public final int timeZoneOffsetMillis;

    public SbtLocality_1_0(String localeLanguage, String localeCountry, String localeVariant, String timeZoneId, int timeZoneOffsetMillis) {
        this.localeLanguage = Validation.notNull(localeLanguage);
        this.localeCountry = Validation.notNull(localeCountry);
        // localeVariant must be non-null, so a caller with no variant has to pass a string rather
        // than null.
        this.localeVariant = Validation.notNull(localeVariant);
        this.timeZoneId = Validation.notNull(timeZoneId);
        this.timeZoneOffsetMillis = timeZoneOffsetMillis;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtLocality_1_0 that = (SbtLocality_1_0) o;
        // equals compares the int offset first, ahead of the strings, while hashCode lists it
        // last; the order differs, but both use the same five fields.
        return timeZoneOffsetMillis == that.timeZoneOffsetMillis &&
            Objects.equals(localeLanguage, that.localeLanguage) &&
            Objects.equals(localeCountry, that.localeCountry) &&
            Objects.equals(localeVariant, that.localeVariant) &&
            Objects.equals(timeZoneId, that.timeZoneId);
    }

    @Override
    public int hashCode() {
        // The offset is boxed to an Integer, whose hash is the value itself.
        return Objects.hash(localeLanguage, localeCountry, localeVariant, timeZoneId, timeZoneOffsetMillis);
    }

    @Override
    public String toString() {
        return "SbtLocality_1_0{" +
            "localeLanguage='" + localeLanguage + '\'' +
            ", localeCountry='" + localeCountry + '\'' +
            ", localeVariant='" + localeVariant + '\'' +
            ", timeZoneId='" + timeZoneId + '\'' +
            ", timeZoneOffsetMillis=" + timeZoneOffsetMillis +
            '}';
    }
}
