/*
 * Each request is queued on the executor from CacheFileService and looks up the registered map
 * only when it runs, so the file gets the records of whatever map is registered at that moment.
 */
package com.prilato.KatyPerry.bestsong;

import android.content.Intent;

import java.io.IOException;

/**
 * Foreground service that writes the cache map registered under FILENAME (see
 * AudioCacheService.registerCacheMap) to that file in the app's files folder, one request after
 * the other, and broadcasts SAVED, CANCELLED (nothing registered) or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends CacheFileService {

    private static final int NOTIFICATION_ID = 1001;

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Called on the main thread for every request, before the write is queued.
        startForeground(NOTIFICATION_ID);
        executor.execute(() -> save(intent, startId));
        return START_NOT_STICKY;
    }

    private void save(Intent request, int startId) {
        String filename = request.getStringExtra("com.prilato.KatyPerry.bestsong.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        // With no map registered no file is written, and an existing file keeps its contents.
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                map.writeTo(getFileStreamPath(filename));
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        finish(request, result, startId);
    }
}
