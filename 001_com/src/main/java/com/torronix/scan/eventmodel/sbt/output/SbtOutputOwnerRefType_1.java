/*
 * Kinds of owner an output reference can name; TASK is the only one.
 */
package com.torronix.scan.eventmodel.sbt.output;

public enum SbtOutputOwnerRefType_1 {
    TASK
}
