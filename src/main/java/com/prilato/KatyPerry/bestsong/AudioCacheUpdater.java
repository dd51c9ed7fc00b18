/*
 * Each request runs on the executor from CacheFileService. When a map is registered, it is changed
 * in place, so its users see the download. Otherwise a map read from the file, or a new empty one,
 * exists only for this write.
 */
package com.prilato.KatyPerry.bestsong;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Foreground service that records a finished download (KEY = uri) as cached and DOWNLOADED in the
 * cache file AUDIO_CACHE_FILENAME that is not the current one (its registered map, else the file),
 * writes that file and broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends CacheFileService {

    private static final int NOTIFICATION_ID = 1002;

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        startForeground(NOTIFICATION_ID);
        executor.execute(() -> update(intent, startId));
        return START_NOT_STICKY;
    }

    private void update(Intent request, int startId) {
        String filename = request.getStringExtra("com.prilato.KatyPerry.bestsong.extra.AUDIO_CACHE_FILENAME");
        String uri = request.getStringExtra("com.prilato.KatyPerry.bestsong.extra.KEY");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
                map = file.exists() ? AudioCacheMap.readFrom(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            // setCached adds the uri when it is untracked, so a download never seen before is
            // recorded too.
            map.setCached(uri, true);
            map.setStatus(uri, CacheItem.Status.DOWNLOADED);
            map.writeTo(file);
        } catch (IOException e) {
            // A failed read or write reports ERROR; a registered map keeps the change in memory
            // even then.
            result = "ERROR";
        }
        finish(request, result, startId);
    }
}
