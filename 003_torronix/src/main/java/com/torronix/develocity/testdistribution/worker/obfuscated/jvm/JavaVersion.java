package com.torronix.develocity.testdistribution.worker.obfuscated.jvm;

import org.immutables.value.Value;

/**
 * A version of Java.
 */
@Value.Immutable
public abstract class JavaVersion implements Comparable<JavaVersion> {

    public static JavaVersion of(int majorVersion) {
        return MajorJavaVersion.create(majorVersion);
    }

    /**
     * The major version of Java.
     *
     * @return the major version number
     */
    public abstract int major();

    public int compareMajor(JavaVersion that) {
        return Integer.compare(this.major(), that.major());
    }

    /**
     * Example: 8 prints as "1.8", 7 as "1.7", 11 as "11".
     */
    @Override
    public String toString() {
        // Adjust for formatting of java 8
        return major() > 8 ? String.valueOf(major()) : "1." + major();
    }

    /**
     * Only the major number is compared, which matches equals in MajorJavaVersion: 8 compares
     * equal to any other version with major 8.
     */
    @Override
    public int compareTo(@SuppressWarnings("NullableProblems") JavaVersion that) {
        return compareMajor(that);
    }

}
