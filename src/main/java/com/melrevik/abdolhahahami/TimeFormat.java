package com.melrevik.abdolhahahami;

import java.util.Locale;

/**
 * Formats a playback time for the time labels.
 */
public class TimeFormat {

    /**
     * Milliseconds as minutes and two-digit seconds, e.g. 75000 gives "1:15". Minutes are not
     * carried into hours.
     */
    public static String format(long ms) {
        // Integer division drops the milliseconds; e.g. 3725999 gives "62:05".
        long seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
