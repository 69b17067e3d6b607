package com.torronix.develocity.artifactcache.obfuscated.checkin;

import com.torronix.develocity.artifactcache.obfuscated.http.ServerAddress;
import com.torronix.develocity.artifactcache.obfuscated.result.CheckInResult;

/**
 * Thrown when a check-in to a Develocity server could not be attempted or its result could not be resolved.
 */
public class CheckInException extends RuntimeException {

    private final ServerAddress serverAddress;

    CheckInException(ServerAddress serverAddress, Throwable cause) {
        super(buildMessage(serverAddress), cause);
        this.serverAddress = serverAddress;
    }

    /**
     * Gives callers a failure result for the same server, keeping the cause but not this
     * exception's message.
     */
    public CheckInResult toCheckInResult() {
        return CheckInResult.failure(serverAddress, getCause());
    }

    private static String buildMessage(ServerAddress serverAddress) {
        return "Failed to attempt check-in to Develocity server at '" + serverAddress + "' or resolve the result from it";
    }

}
