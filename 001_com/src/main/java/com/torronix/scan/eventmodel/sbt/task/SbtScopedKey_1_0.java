/*
 * Names an sbt key together with an optional scope. The key is required, and two scoped keys are
 * equal when both the scope and the key match.
 */
package com.torronix.scan.eventmodel.sbt.task;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.Objects;

@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "1.0"
)
public class SbtScopedKey_1_0 {
    /**
     * Null for a task known only by its name.
     */
    public final SbtScope_1_0 scope;
    public final String key;

    public SbtScopedKey_1_0(SbtScope_1_0 scope, String key) {
        this.scope = scope;
        // key passes through Validation.notNull while scope is kept as given, so code that reads
        // scope must handle null.
        this.key = Validation.notNull(key);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtScopedKey_1_0 that = (SbtScopedKey_1_0) o;
        // Two unscoped keys with the same name are equal, because Objects.equals matches two null
        // scopes.
        return Objects.equals(scope, that.scope) &&
                Objects.equals(key, that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(scope, key);
    }

    @Override
    public String toString() {
        return "SbtScopedKey_1_0{" +
                "scope=" + scope +
                ", key='" + key + '\'' +
                '}';
    }
}
