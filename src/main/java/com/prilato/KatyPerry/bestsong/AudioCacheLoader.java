/*
 * Each start request is queued on the executor inherited from CacheFileService, where the file is
 * read and parsed off the main thread. Registering or merging the result then runs on the main
 * thread before the request is finished.
 */
package com.prilato.KatyPerry.bestsong;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder, one request after the other, and
 * makes it available through AudioCacheService.getCacheMap(FILENAME): a map already registered
 * under that name (the empty map AudioCacheService loads into) gains the file's records it does
 * not have yet; otherwise the read map is registered. Broadcasts LOADED, FILE_NOT_FOUND or ERROR
 * with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheFileService {

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(() -> load(intent, startId));
        // The system does not restart the service to redo a request lost when its process dies.
        return START_NOT_STICKY;
    }

    private void load(final Intent request, final int startId) {
        final String filename = request.getStringExtra("com.prilato.KatyPerry.bestsong.extra.FILENAME");
        File file = getFileStreamPath(filename);
        // A missing file finishes at once and leaves the registry untouched.
        if (!file.exists()) {
            finish(request, "FILE_NOT_FOUND", startId);
            return;
        }
        try {
            final AudioCacheMap loaded = AudioCacheMap.readFrom(file);
            // On the main thread, so the registry is not swapped by AudioCacheService meanwhile
            handler.post(() -> {
                AudioCacheMap registered = AudioCacheService.getCacheMap(filename);
                if (registered == null) {
                    AudioCacheService.registerCacheMap(filename, loaded);
                } else {
                    // The registered records win over the file's
                    loaded.mergeFrom(registered);
                    registered.mergeFrom(loaded);
                }
                finish(request, "LOADED", startId);
            });
        } catch (IOException e) {
            // A read or JSON failure reports ERROR and registers nothing.
            finish(request, "ERROR", startId);
        }
    }
}
