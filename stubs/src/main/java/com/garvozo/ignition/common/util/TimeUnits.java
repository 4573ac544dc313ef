// Stand-in for the host platform's time units, as stored in settings records.
package com.garvozo.ignition.common.util;

public enum TimeUnits {
    MS(1L),
    SEC(1000L),
    MIN(60_000L),
    HOUR(3_600_000L),
    DAY(86_400_000L),
    WEEK(604_800_000L),
    MONTH(2_592_000_000L),
    YEAR(31_536_000_000L);

    private final long millis;

    TimeUnits(long millis) {
        this.millis = millis;
    }

    /** The amount in milliseconds, e.g. toMillis(7, DAY) = 604,800,000. */
    public static long toMillis(double amount, TimeUnits units) {
        return Math.round(amount * units.millis);
    }
}
