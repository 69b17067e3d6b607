/*
 * The root kinds a FileRef pairs with its path string.
 */
package com.torronix.scan.eventmodel.mavenevents.file;

public enum FileRoot {
    WORKSPACE,
    MAVEN_LOCAL_REPOSITORY,
    ABSOLUTE,
    USER_HOME,
    MAVEN_HOME
}
