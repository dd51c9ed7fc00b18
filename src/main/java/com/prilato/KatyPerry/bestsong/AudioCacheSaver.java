package com.prilato.KatyPerry.bestsong;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground service that writes the cache map registered under FILENAME (see
 * AudioCacheService.registerCacheMap) to that file in the app's files folder, one request after
 * the other, and broadcasts SAVED, CANCELLED (nothing registered) or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends Service {

    private static final int NOTIFICATION_ID = 1001;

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
        executor.execute(() -> save(intent, startId));
        return START_NOT_STICKY;
    }

    private void save(Intent request, int startId) {
        String filename = request.getStringExtra("com.prilato.KatyPerry.bestsong.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                map.writeTo(getFileStreamPath(filename));
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.prilato.KatyPerry.bestsong.AudioCacheSaver.broadcast." + result)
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
