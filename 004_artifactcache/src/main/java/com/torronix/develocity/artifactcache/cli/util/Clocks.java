package com.torronix.develocity.artifactcache.cli.util;

import com.torronix.enterprise.cli.CommandContext;

import java.time.Clock;

/** The clock a command reads the current time from. */
public final class Clocks {

    public static Clock fromEnvironment(CommandContext context) {
        return Clock.systemUTC();
    }

    private Clocks() {}
}
