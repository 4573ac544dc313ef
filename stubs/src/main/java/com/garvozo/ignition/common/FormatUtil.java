// Stand-in for the host platform's text formatting helpers: durations as short readable text.
package com.garvozo.ignition.common;

public class FormatUtil {
    private FormatUtil() {
    }

    /** The time since the given System.currentTimeMillis() value, e.g. "350ms" or "1m 05s". */
    public static String formatDurationSince(long startMillis) {
        return formatDuration(System.currentTimeMillis() - startMillis);
    }

    /** The styles of duration text; COMPACT is the one of formatDuration. */
    public enum DurationFormatStyle {
        COMPACT
    }

    public static String formatDurationSince(long startMillis, DurationFormatStyle style) {
        return formatDurationSince(startMillis);
    }

    /** A duration in milliseconds: "350ms", "4.2s", "1m 05s", "2h 03m", "1d 04h". */
    public static String formatDuration(long millis) {
        long ms = Math.max(0, millis);
        if (ms < 1000) {
            return ms + "ms";
        }
        long s = ms / 1000;
        if (s < 60) {
            return String.format("%.1fs", ms / 1000.0);
        } else if (s < 3600) {
            return String.format("%dm %02ds", s / 60, s % 60);
        } else if (s < 86400) {
            return String.format("%dh %02dm", s / 3600, s / 60 % 60);
        }
        return String.format("%dd %02dh", s / 86400, s / 3600 % 24);
    }
}
