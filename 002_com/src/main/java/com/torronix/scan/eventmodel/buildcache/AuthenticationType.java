/*
 * Authentication schemes a remote build cache connector can record, including NONE.
 */
package com.torronix.scan.eventmodel.buildcache;

public enum AuthenticationType {
  USERNAME_AND_PASSWORD, ACCESS_KEY, NONE;
}
