package com.torronix.scan.eventmodel.sbt.file;

/**
 * ABSOLUTE and SOURCE refs stand on their own; the other roots are resolved through the paths of
 * SbtFileRefRoots_1_0.
 */
public enum SbtFileRefRootType_1 {
    ABSOLUTE, SOURCE, BASEDIR, MAVEN_LOCAL_REPOSITORY, SBT_HOME, IVY_HOME, USER_HOME
}
