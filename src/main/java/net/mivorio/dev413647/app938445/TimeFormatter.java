/*
 * One static, stateless conversion; minutes grow past 59 instead of rolling over into hours.
 */
package net.mivorio.dev413647.app938445;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as minutes and seconds, m:ss.
 */
public class TimeFormatter {
    /** 75000 gives "1:15" and an hour "60:00". Negative times give "0:00". */
    public static String format(int milliseconds) {
        // Integer division drops the partial second, so 1999 ms gives 1 second and "0:01".
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
