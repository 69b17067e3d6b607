/*
 * Kinds of target a scope can point at: a whole build or one project.
 */
package com.torronix.scan.eventmodel.sbt.task;

public enum SbtReference_1_0 {
    BUILD, PROJECT
}
