package com.torronix.develocity.artifactcache.cli.exception;

/** A resource whose close reports failures as unchecked exceptions. */
public interface ExceptionAware extends AutoCloseable {

    @Override
    void close();
}
