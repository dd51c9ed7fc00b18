/*
 * Truncates milliseconds to whole seconds, then prints minutes and two-digit seconds with US
 * digits; for example, 75500 ms gives 75 seconds and "1:15".
 */
package com.prilato.KatyPerry.bestsong;

import java.util.Locale;

/** Formats playback times. */
public final class Audio {

    /** "m:ss" for a time in milliseconds; "0:00" for 0 or less. */
    public static String getMinutesSecondsFromMillisecs(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
