/*
 * The remote authentication choices, including NONE for no authentication.
 */
package com.torronix.scan.eventmodel.sbt.buildcache;

public enum SbtBuildCacheRemoteAuthenticationType_1 {
    NONE, USERNAME_AND_PASSWORD, ACCESS_KEY
}
