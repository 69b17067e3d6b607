/*
 * Immutable event holding a map from task id to the scoped key each task was defined for,
 * compared, hashed and printed by that map alone.
 */
package com.torronix.scan.eventmodel.sbt.task;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.Map;
import java.util.Objects;

@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "1.0"
)
public class SbtScopedKeysData_1_0 implements EventModel {
    /**
     * Task id -> the scoped key the task was defined for.
     */
    public final Map<Long, ? extends SbtScopedKey_1_0> scopedKeys;

    public SbtScopedKeysData_1_0(Map<Long, ? extends SbtScopedKey_1_0> scopedKeys) {
        // The map is the one value here that goes through notNull before being wrapped;
        // SbtTaskDetails_1_0 wraps its lists with no such check.
        this.scopedKeys = Validation.unmodifiable(Validation.notNull(scopedKeys));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtScopedKeysData_1_0 that = (SbtScopedKeysData_1_0) o;
        // Two events are equal exactly when their maps hold the same id-to-key entries, whatever
        // the instances.
        return Objects.equals(scopedKeys, that.scopedKeys);
    }

    @Override
    public int hashCode() {
        return Objects.hash(scopedKeys);
    }

    @Override
    public String toString() {
        return "SbtScopedKeysData_1_0{" +
                "scopedKeys=" + scopedKeys +
                '}';
    }
}
