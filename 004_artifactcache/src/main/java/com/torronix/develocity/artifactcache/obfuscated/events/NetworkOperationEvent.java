package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import jdk.jfr.Category;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.StackTrace;

/**
 * The fields shared by the events of Edge cache operations: whether the operation failed, and the
 * protocol and number of its last attempt.
 */
@Category({"Develocity", "Network"})
@StackTrace(false)
@NetworkTraced
public abstract class NetworkOperationEvent extends Event implements AttemptAware {

    @Label("Failed")
    public boolean failed;

    @Nullable
    @Label("Protocol")
    public String protocol;

    @Label("Attempt")
    public int attempt = 0;

    @Override
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    @Override
    public void setAttempt(int attempt) {
        this.attempt = attempt;
    }
}
