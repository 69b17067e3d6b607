/*
 * Three selection strategy levels: conservative, standard and fast.
 */
package com.torronix.scan.eventmodel.testselection;

public enum SelectionStrategy {

    CONSERVATIVE,

    STANDARD,

    FAST
}
