// Stand-in written for this project (no registry serves this library): the wall clock.
package org.gradle.internal.time;

public final class Time {
    private static final Clock CLOCK = System::currentTimeMillis;

    private Time() {
    }

    public static Clock clock() {
        return CLOCK;
    }
}
