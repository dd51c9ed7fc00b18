/*
 * Builds a TrackInfo by letting a caller-supplied Source point a new MediaMetadataRetriever at a
 * file, reading three tags, then releasing the retriever whatever the outcome.
 */
package com.prilato.KatyPerry.bestsong;

import android.media.MediaMetadataRetriever;

/** Artist, album and year tags of an audio file; each is null when the file lacks it. */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;

    /** Sets the data source of a retriever. */
    interface Source {
        /**
         * May throw a runtime exception for an unusable source, which read turns into null.
         */
        void setOn(MediaMetadataRetriever retriever);
    }

    private TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /** Reads the tags of the file the source names; null when it cannot be read. */
    static TrackInfo read(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on success and failure alike, so each retriever is released exactly once.
                retriever.release();
            } catch (Exception ignored) {
                // release() declares IOException since API 33; nothing is left to do then.
            }
        }
    }
}
