/*
 * Gives the audio screens their player type without reading any stored setting; the context
 * argument goes unused.
 */
package com.prilato.KatyPerry.bestsong;

import android.content.Context;

/** Player preferences of the audio screens; the player type is always STREAM. */
public final class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
