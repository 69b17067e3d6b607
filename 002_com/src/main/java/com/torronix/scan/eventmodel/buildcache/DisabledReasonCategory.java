/*
 * Categories recorded alongside a free-text reason when a build cache connector is disabled.
 */
package com.torronix.scan.eventmodel.buildcache;

public enum DisabledReasonCategory {
  NON_CLEAN_BUILD, NO_GE_SERVER_CONFIGURED, OFFLINE_BUILD, UNKNOWN_ENTITLEMENTS, NOT_ENTITLED, BUILD_CACHE_DISABLED_BY_USER;
}
