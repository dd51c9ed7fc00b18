/*
 * A plain mutable record with public fields: status starts at NONE, fileName and tempPath at null,
 * and progress at 0.
 */
package com.prilato.KatyPerry.bestsong;

/**
 * One record of the audio cache: whether the remote file is cached, the name of its file in the
 * cache folder, its download or playback status, its temp download path and its saved progress.
 */
public class CacheItem {

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean cached;
    public String fileName;
    public Status status = Status.NONE;
    // Path the download is written to before it is complete
    public String tempPath;
    // Saved playback position in milliseconds
    public int progress;

    /**
     * Returns a new object on each call, so a caller can change its fields without affecting any
     * other record.
     */
    public static CacheItem createEmpty() {
        return new CacheItem();
    }
}
