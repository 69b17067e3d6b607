// Stand-in written for this project (no registry serves this library): timestamps relative to now.
package org.gradle.internal.time;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public final class TimestampSuppliers {
    private TimestampSuppliers() {
    }

    /** Each call gives the epoch milliseconds of now less the given amount. */
    public static Supplier<Long> inThePast(int value, TimeUnit unit) {
        return () -> System.currentTimeMillis() - unit.toMillis(value);
    }
}
