/*
 * Turns a millisecond count into a clock-style duration string.
 */
package com.almedor.mboso_tamu;

import java.util.Locale;

/** Formats a time in milliseconds as m:ss, or h:mm:ss from an hour on. Negative is 0:00. */
final class TimeFormatter {
    static String format(int ms) {
        // Seconds are truncated: 59999 gives 0:59, 61000 gives 1:01, 3600000 gives 1:00:00.
        int s = Math.max(ms, 0) / 1000;
        return s >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }
}
