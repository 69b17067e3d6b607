/*
 * The origins an Extension can record, including an UNKNOWN constant.
 */
package com.torronix.scan.eventmodel.extension;

public enum ExtensionSource {
    CORE, MAVEN_EXT_CLASSPATH, LIB_EXT, PROJECT, POM, UNKNOWN
}
