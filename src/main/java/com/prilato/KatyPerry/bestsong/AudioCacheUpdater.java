package com.prilato.KatyPerry.bestsong;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground service that records a finished download (KEY = uri) as cached and DOWNLOADED in the
 * cache file AUDIO_CACHE_FILENAME that is not the current one (its registered map, else the file),
 * writes that file and broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends Service {

    private static final int NOTIFICATION_ID = 1002;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Started with startForegroundService; the channel "audio_cache" is AudioCacheService's
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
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
            map.setCached(uri, true);
            map.setStatus(uri, CacheItem.Status.DOWNLOADED);
            map.writeTo(file);
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.prilato.KatyPerry.bestsong.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(request));
        stopSelf(startId);
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
