/*
 * Record of the commands requested for a build, held as a non-null list of strings. The list is
 * the only field in equals, hashCode and toString.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;

import java.util.List;
import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "0.9")
public class SbtRequestedCommands_1_0 implements EventModel {
    /**
     * List equality goes element by element in order, so the same commands in a different order,
     * or with one repeated, make a different record.
     */
    public final List<String> commands;

    public SbtRequestedCommands_1_0(List<String> commands) {
        // Null is refused first, then an unmodifiable copy is taken.
        this.commands = Validation.unmodifiable(Validation.notNull(commands));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtRequestedCommands_1_0 that = (SbtRequestedCommands_1_0) o;
        return Objects.equals(commands, that.commands);
    }

    @Override
    public int hashCode() {
        // Objects.hash wraps the list once more, giving 31 plus the list's hash; an empty list
        // hashes to 1, so the record hashes to 32.
        return Objects.hash(commands);
    }

    @Override
    public String toString() {
        return "SbtRequestedCommands_1_0{" +
            "commands=" + commands +
            '}';
    }
}
