package com.torronix.develocity.artifactcache.obfuscated.events;

/**
 * An event of a request that may be retried: it learns the protocol and the attempt number.
 */
public interface AttemptAware {

    boolean shouldCommit();

    void setProtocol(String protocol);

    void setAttempt(int attempt);
}
