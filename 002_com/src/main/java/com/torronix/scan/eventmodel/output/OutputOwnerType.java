/*
 * The owner kinds for OutputOwnerRef; GOAL is the only constant.
 */
package com.torronix.scan.eventmodel.output;

public enum OutputOwnerType {
    GOAL
}
