package com.torronix.enterprise.java.storage;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An amount of bytes, written and parsed with binary units (B, KiB, MiB, GiB, TiB). */
public final class StorageSize {

    private static final String[] UNITS = {"B", "KiB", "MiB", "GiB", "TiB"};
    private static final Pattern SIZE = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?)\\s*([KMGT]i?B|B)?\\s*", Pattern.CASE_INSENSITIVE);

    private final long bytes;

    private StorageSize(long bytes) {
        this.bytes = bytes;
    }

    public static StorageSize ofBytes(long bytes) {
        return new StorageSize(bytes);
    }

    /** Kibibytes. */
    public static StorageSize a(long kibibytes) {
        return new StorageSize(kibibytes * 1024L);
    }

    /** Mebibytes. */
    public static StorageSize b(long mebibytes) {
        return new StorageSize(mebibytes * 1024L * 1024L);
    }

    /** Parses "500MiB", "2 GiB", "1024" (bytes); the "i" may be left out. */
    public static StorageSize parse(String text) {
        Matcher matcher = SIZE.matcher(text);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid size: '" + text + "'");
        }
        String unit = matcher.group(2) == null ? "B" : matcher.group(2).toUpperCase(Locale.ROOT).replace("I", "");
        int exponent = "BKMGT".indexOf(unit.charAt(0));
        double value = Double.parseDouble(matcher.group(1)) * Math.pow(1024, exponent);
        return new StorageSize((long) value);
    }

    public long getBytes() {
        return bytes;
    }

    /** The size in the largest unit that keeps the value at 1 or more, e.g. "1.5 MiB". */
    public String a() {
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " B" : String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit]);
    }

    @Override
    public String toString() {
        return a();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageSize other && other.bytes == bytes;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(bytes);
    }
}
