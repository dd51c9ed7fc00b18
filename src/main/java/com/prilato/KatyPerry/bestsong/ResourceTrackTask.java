/*
 * Subclasses TrackInfoTask. doInBackground passes the first uri, with an empty header map, to
 * TrackInfo.read. onPostExecute gives the listener the tags, or null when reading failed.
 */
package com.prilato.KatyPerry.bestsong;

import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a remote http(s) audio file in the background and hands
 * them to a TrackInfoListener. execute(String uri).
 */
public class ResourceTrackTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public ResourceTrackTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return TrackInfo.read(retriever -> retriever.setDataSource(uris[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
