/*
 * Every record sits in one LinkedHashMap guarded by this map's monitor, and every setter goes
 * through entry, so setting anything on an untracked uri starts tracking it. Work that crosses
 * maps or touches disk uses copyItems snapshots, so no call holds two maps' locks, or holds the
 * lock during file output. Status listeners are called after the lock is released.
 */
package com.prilato.KatyPerry.bestsong;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache records (CacheItem) by remote uri, safe to use from several threads. Each uri's
 * file in the cache folder is named from the uri. Beyond the capacity the oldest record is dropped
 * and its cached file deleted. Status changes go to statusListener; a map is written to and read
 * from a JSON file.
 */
public class AudioCacheMap {

    /**
     * Receives the uri, path and result of deleting the file of a record dropped for capacity.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /**
     * With capacity 0, every record put into EMPTY is dropped again at once: after the put, size 1
     * exceeds 0.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Folder of the cached files, set by AudioCacheService.onCreate
    static String cacheDirectory;

    /**
     * Read when a delete finishes, not when it starts, so a listener set meanwhile still gets the
     * report.
     */
    public FileDeleteListener deleteListener;
    public CacheObserver.StatusListener statusListener;

    /**
     * Insertion order: putting an existing uri again does not move it, so the eldest is the uri
     * tracked first, not the one used least recently.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. E.g. with capacity 3, a fourth new uri makes size 4 and
                // drops the first one tracked.
                if (size() <= capacity) return false;
                // Only a cached record has a file to delete; an uncached one is just forgotten.
                if (eldest.getValue().cached)
                    deleteFile(eldest.getKey());
                return true;
            }
        };
    }

    private void deleteFile(final String uri) {
        final String path = getFilePath(uri);
        // The path is fixed here; the outcome reaches deleteListener from the task's callback.
        new FileDeleteTask(success -> {
            if (deleteListener != null)
                deleteListener.onFileDeleted(uri, path, success);
        }).execute(path);
    }

    // The record of the uri, created when missing
    private synchronized CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.fileName = getFileName(uri);
            items.put(uri, item);
        }
        return item;
    }

    /**
     * A shallow copy: the CacheItem objects stay shared with this map.
     */
    private synchronized Map<String, CacheItem> copyItems() {
        return new LinkedHashMap<>(items);
    }

    private void notifyChanged(String uri, CacheItem.Status status) {
        // Read once into a local, so the null check and the call see the same listener.
        CacheObserver.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    // Copies the records of other into this map; other's record wins for a uri in both
    public void mergeFrom(AudioCacheMap other) {
        // Copying other before locking this holds one lock at a time, and merging a map into
        // itself just puts its own records back.
        Map<String, CacheItem> otherItems = other.copyItems();
        synchronized (this) {
            items.putAll(otherItems);
        }
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    // A hash of the uri plus the extension of its last path segment, e.g. "1a2b3c4d.mp3"
    public String getFileName(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        // Only the last dot counts: segment "song.v2.mp3" gives ".mp3", while "stream" or a null
        // segment gives the bare hex hash.
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        return Integer.toHexString(uri.hashCode()) + (dot >= 0 ? segment.substring(dot) : "");
    }

    public String getFilePath(String uri) {
        return new File(getCacheDirectory(), getFileName(uri)).getPath();
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    // The stored temp path, else the file path plus ".tmp" (the name FileDownloader writes to)
    public synchronized String getTempPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.tempPath != null ? item.tempPath : getFilePath(uri) + ".tmp";
    }

    public void setTempPath(String uri, String path) {
        entry(uri).tempPath = path;
    }

    // Never null: an untracked uri gives an empty item
    public synchronized CacheItem getItem(String uri) {
        // Unlike entry, this does not start tracking the uri.
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.createEmpty();
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        entry(uri).status = status;
        // The listener runs on the caller's thread, after entry has released the lock.
        notifyChanged(uri, status);
    }

    // Also reported to statusListener (with the unchanged status), so the change gets saved
    public void setCached(String uri, boolean cached) {
        CacheItem item = entry(uri);
        item.cached = cached;
        notifyChanged(uri, item.status);
    }

    public void setProgress(String uri, int progress) {
        CacheItem item = entry(uri);
        item.progress = progress;
        notifyChanged(uri, item.status);
    }

    public void setProgress(String uri, int progress, CacheItem.Status status) {
        // Goes through setStatus, so a single notification carries the new status.
        entry(uri).progress = progress;
        setStatus(uri, status);
    }

    // Writes the records as a JSON object keyed by uri
    public void writeTo(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : copyItems().entrySet()) {
                CacheItem item = entry.getValue();
                // Only cached, status and progress are written; readFrom rebuilds the file name
                // from the uri, and tempPath is not kept.
                json.put(entry.getKey(), new JSONObject()
                        .put("cached", item.cached)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    // Reads a file written by writeTo into a new map without listeners
    public static AudioCacheMap readFrom(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        // The read map gets the default capacity, so records beyond it are dropped by the eldest
        // rule as they are added.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
            Iterator<String> uris = json.keys();
            while (uris.hasNext()) {
                String uri = uris.next();
                JSONObject record = json.getJSONObject(uri);
                // entry also gives each record its file name from the uri.
                CacheItem item = map.entry(uri);
                item.cached = record.getBoolean("cached");
                // Read back with valueOf on the stored name, so Status constant names are part of
                // the file format.
                item.status = CacheItem.Status.valueOf(record.getString("status"));
                item.progress = record.getInt("progress");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }
}
