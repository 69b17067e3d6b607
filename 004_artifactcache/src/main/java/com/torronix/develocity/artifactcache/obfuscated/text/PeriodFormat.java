/*
 * Joins the non-zero years, months and days of a Period, each unit pluralised unless its absolute
 * amount is 1; a zero period reads "0 days".
 */
package com.torronix.develocity.artifactcache.obfuscated.text;

import java.time.Period;
import java.util.ArrayList;
import java.util.List;

/** Writes a period for people: "1 month", "2 years, 3 days". */
public final class PeriodFormat {

    public static String format(Period period) {
        List<String> parts = new ArrayList<>();
        add(parts, period.getYears(), "year");
        add(parts, period.getMonths(), "month");
        add(parts, period.getDays(), "day");
        return parts.isEmpty() ? "0 days" : String.join(", ", parts);
    }

    private static void add(List<String> parts, int amount, String unit) {
        if (amount != 0) {
            // Example: Period.of(0, -1, 2) gives "-1 month, 2 days"; the sign stays on the number.
            parts.add(amount + " " + unit + (Math.abs(amount) == 1 ? "" : "s"));
        }
    }

    private PeriodFormat() {}
}
