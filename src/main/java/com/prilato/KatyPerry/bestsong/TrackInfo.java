package com.prilato.KatyPerry.bestsong;

import android.media.MediaMetadataRetriever;

/** Artist, album and year tags of an audio file; each is null when the file lacks it. */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;

    /** Reads the tags from a retriever whose data source is set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
