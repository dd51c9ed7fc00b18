/*
 * Declares an AsyncTask base with no progress values (Void) for the track-info lookups, leaving
 * the parameter and result types to each subclass; the nested Callback is its only member.
 */
package com.prilato.KatyPerry.bestsong;

import android.os.AsyncTask;

/**
 * Common base of the background tasks that look up track info (RemoteTrackTask, AssetInfoTask,
 * ResourceTrackTask), so a screen can hold and cancel whichever one is running.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Receives the listener stats of a live stream on the main thread; null when there are none. */
    public interface Callback {
        void onTrackInfo(ListenerStats stats);
    }
}
