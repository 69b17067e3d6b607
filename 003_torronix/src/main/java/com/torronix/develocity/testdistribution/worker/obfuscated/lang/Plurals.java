/*
 * Picks a singular or plural label: only a quantity of exactly 1 is singular, so pluralize(0,
 * "file") gives "files".
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.lang;

public final class Plurals {

    public static String pluralize(long quantity, String label) {
        return pluralize(quantity, label, label + "s");
    }

    public static String pluralize(long quantity, String label, String pluralLabel) {
        return quantity == 1 ? label : pluralLabel;
    }

}
