package com.torronix.develocity.artifactcache.obfuscated.checkin;

import com.torronix.develocity.artifactcache.obfuscated.accesskey.AccessKeyRegistry;
import com.torronix.develocity.artifactcache.obfuscated.http.ServerAddress;
import com.torronix.develocity.artifactcache.obfuscated.result.CheckInResult;

/**
 * Checks in the build agent with a Develocity server.
 */
public interface BuildAgentCheckInAction {

    /**
     * Maximum number of attempts for a check-in request.
     */
    int MAX_ATTEMPTS = 3;

    /**
     * Called once per initiated check-in, on the background thread of DefaultBuildAgentCheckIn.
     */
    CheckInResult checkIn(AccessKeyRegistry accessKeyRegistry);
    /**
     * Names the server in a CheckInException.
     */
    ServerAddress getServerAddress();

}
