package com.torronix.develocity.artifactcache.obfuscated.checkin;

import com.torronix.develocity.artifactcache.obfuscated.result.CheckInResult;

/**
 * Check-in of the build agent with a Develocity server.
 * <p>
 * The check-in is initiated once with an action and runs in the background; its result is resolved on request.
 */
public interface BuildAgentCheckIn {
    boolean isInitiated();
    boolean initiate(BuildAgentCheckInAction checkInAction);
    /**
     * Blocks for the result of the background check-in; throws if it could not be attempted or its
     * result could not be resolved.
     */
    CheckInResult getResult() throws CheckInException;
}
