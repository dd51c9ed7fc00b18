/*
 * Tracks compare by uri alone: areEqual and matches ignore the texts and type, and matches never
 * treats the EMPTY sentinel as a match. The parcel holds the six strings in a fixed order followed
 * by the type ordinal, and the private Parcel constructor reads them back in that same order.
 */
package com.prilato.KatyPerry.bestsong;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its uri, texts and the kind of source it plays from. Parcelable so it
 * can travel in bundles and intents.
 */
public class AudioItem implements Parcelable {

    /** Kind of source, parsed from the type strings of the *_track_types arrays. */
    public enum Type {
        /** "asset": bundled file in assets/&lt;playlist.assetFolder&gt;/&lt;uri&gt;. */
        ASSET,
        /** "file": http(s) file, downloadable and cacheable. */
        REMOTE_FILE,
        /** "stream": http(s) live stream. */
        LIVE_STREAM,
        /** "playlist": an M3U/PLS list (asset path or http url) that a PlaylistBuilder expands. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Parses a type string; an unknown one gives REMOTE_FILE for an http(s) uri, else ASSET.
         */
        static Type parse(String typeName, String uri) {
            // Names are exact and case-sensitive. E.g. type "Stream" with an http uri falls
            // through and gives REMOTE_FILE, not LIVE_STREAM.
            if ("asset".equals(typeName)) {
                return ASSET;
            } else if ("file".equals(typeName)) {
                return REMOTE_FILE;
            } else if ("stream".equals(typeName)) {
                return LIVE_STREAM;
            } else if ("playlist".equals(typeName)) {
                return PLAYLIST;
            }
            // The "http" prefix also covers https; a null uri gives ASSET.
            return uri != null && uri.startsWith("http") ? REMOTE_FILE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title, artist, album, year, uri, description;
    public Type type;

    /**
     * artist, album and year are not set here and start as null.
     */
    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    private AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        description = in.readString();
        // The ordinal must match the order Type had when writeToParcel ran, so reordering the
        // constants changes what a parcel decodes to.
        type = Type.values()[in.readInt()];
    }

    /** The shared sentinel that matches no item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: true when both are null, the same object, or the same track. */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        // a == b covers both null, and EMPTY with itself, which then counts as equal even though
        // matches rejects EMPTY.
        return a == b || (a != null && a.matches(b));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    /** True when the uri is a web link worth sharing. */
    public boolean isShareableLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** True when other is a real item (not null, not empty()) with the same uri. */
    public boolean matches(AudioItem other) {
        // Two items whose uris are both null match.
        return other != null && other != EMPTY
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        // Written last, after the six strings, as the Parcel constructor expects.
        dest.writeInt(type.ordinal());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
