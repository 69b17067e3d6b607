package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "RemoteJavaVersion", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class RemoteJavaVersion implements JavaVersion2 {
    private final int majorVersion;

    private RemoteJavaVersion() {
        this.majorVersion = 0;
    }

    private RemoteJavaVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    @Override
    public int getMajorVersion() {
        return majorVersion;
    }

    /**
     * This instance is equal to all instances of {@code RemoteJavaVersion}
     * that have equal attribute values.
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(@Nullable Object another) {
        if (this == another) return true;
        return another instanceof RemoteJavaVersion
                && equalsByValue((RemoteJavaVersion) another);
    }

    private boolean equalsByValue(RemoteJavaVersion another) {
        return majorVersion == another.majorVersion;
    }

    /**
     * Computes a hash code from attributes: {@code majorVersion}.
     * @return hashCode value
     */
    @Override
    public int hashCode() {
        int h = 5381;
        h += (h << 5) + majorVersion;
        return h;
    }

    /**
     * Prints the immutable value {@code RemoteJavaVersion} with attribute values.
     * @return A string representation of the value
     */
    @Override
    public String toString() {
        return "RemoteJavaVersion{"
                + "majorVersion=" + majorVersion
                + "}";
    }

    /**
     * Construct a new immutable {@code RemoteJavaVersion} instance.
     * @param majorVersion The value for the {@code majorVersion} attribute
     * @return An immutable RemoteJavaVersion instance
     */
    public static JavaVersion2 of(int majorVersion) {
        return new RemoteJavaVersion(majorVersion);
    }
}
