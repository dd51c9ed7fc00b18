package com.prilato.KatyPerry.bestsong;

/** Receives the tags of a local or remote audio file, on the main thread. */
public interface TrackInfoListener {

    /** @param info the tags, or null when the file could not be read */
    void onTrackInfoLoaded(TrackInfo info);
}
