/*
 * Reasons recorded for a cacheability outcome, covering build settings, entitlements, goal support
 * and misconfiguration, plus UNKNOWN.
 */
package com.torronix.scan.eventmodel.cacheability;

public enum CacheabilityReason {

    NON_CLEAN_BUILD,

    NO_GE_SERVER_CONFIGURED,

    OFFLINE_BUILD,

    UNKNOWN_ENTITLEMENTS,

    NOT_ENTITLED,

    BUILD_CACHE_DISABLED_BY_USER,

    GOAL_NOT_SUPPORTED,

    GOAL_EXECUTION_MARKED_NON_CACHEABLE,

    UNKNOWN,

    CACHEABILITY_MISCONFIGURED,
}
