/*
 * A mutable holder: the int fields are filled in after construction, while the song title is fixed
 * by the constructor. The shared EMPTY instance has every count at zero and an empty title.
 */
package com.prilato.KatyPerry.bestsong;

/** Listener statistics of a SHOUTcast style live stream, as its 7.html status page reports them. */
public class ListenerStats {

    private static final ListenerStats EMPTY = new ListenerStats("");

    /** Stream status: non-zero means the source is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    private final String songTitle;

    /**
     * Package-private, so only code in this package creates instances.
     */
    ListenerStats(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The one shared "no stats" instance; callers compare against it by reference. */
    public static ListenerStats empty() {
        return EMPTY;
    }

    /** The title of the song now playing; never null, empty when unknown. */
    public String getSongTitle() {
        return songTitle;
    }
}
