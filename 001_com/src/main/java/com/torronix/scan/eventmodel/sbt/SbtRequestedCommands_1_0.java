package com.torronix.scan.eventmodel.sbt;

import com.torronix.scan.eventmodel.a;

import java.util.List;
import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "0.9")
public class SbtRequestedCommands_1_0 implements a {
    public final List<String> commands;

    public SbtRequestedCommands_1_0(List<String> commands) {
        // The (Object) cast makes the inner call resolve to the Object-typed overload, and the
        // outer call takes its result. Dropping the cast changes which overload runs.
        this.commands = com.torronix.enterprise.pkga.a.a(com.torronix.enterprise.pkga.a.a((Object) commands));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtRequestedCommands_1_0 that = (SbtRequestedCommands_1_0) o;
        // Order-sensitive: the same commands in another order compare unequal.
        return Objects.equals(commands, that.commands);
    }

    @Override
    public int hashCode() {
        return Objects.hash(commands);
    }

    @Override
    public String toString() {
        return "SbtRequestedCommands_1_0{" +
            "commands=" + commands +
            '}';
    }
}
